/*
 * Checks a fresh start. Application startup must have configured WorkManager with Hilt's worker
 * factory, scheduled a fifteen-minute repeating alarm and obtained a push token. The start
 * screen's button must then open OnboardingActivity, with no update snackbar shown.
 */
package app.torvador.gateway

import android.app.AlarmManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.impl.WorkManagerImpl
import app.torvador.gateway.onboarding.OnboardingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager
import ru.rustore.sdk.pushclient.RuStorePushClient

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = mainThreadComposeRule<MainActivity>()

    @After fun tearDown() = resetWorkManager()

    @Test fun freshInstallShowsStartScreenWhoseButtonOpensOnboarding() {
        // TorvaDorApplication.onCreate ran every step.
        val config = WorkManagerImpl.getInstance(appContext)!!.configuration
        assertTrue(config.workerFactory is HiltWorkerFactory)
        val alarms = shadowOf(appContext.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertTrue(alarms.any { it.interval == AlarmManager.INTERVAL_FIFTEEN_MINUTES })
        var token: String? = null
        // The assertion right after this line expects the success listener to have run
        // synchronously inside getToken.
        RuStorePushClient.getToken().addOnSuccessListener { token = it }
        assertTrue(!token.isNullOrBlank())

        compose.onNodeWithText("Start setup").performClick()
        // Robolectric records started activities instead of launching them, so the intent is read
        // back from the shadow.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, started.component!!.className)
        // No update is offered by default, so no snackbar.
        assertEquals(0, compose.onAllNodes(androidx.compose.ui.test.hasText("Restart")).fetchSemanticsNodes().size)
    }
}
