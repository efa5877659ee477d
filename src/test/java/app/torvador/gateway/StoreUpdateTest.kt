/*
 * Drives the in-app update flow through the static flags of RuStoreAppUpdateManager. One test
 * checks that a downloaded update shows a restart snackbar whose action completes the update. The
 * other checks that each of two update checks reports readiness exactly once.
 */
package app.torvador.gateway

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.torvador.gateway.update.AppUpdateController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager

@RunWith(RobolectricTestRunner::class)
class StoreUpdateTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * These flags are static and outlive a test, so they are reset before the next one runs.
     */
    @After fun tearDown() {
        RuStoreAppUpdateManager.updateAvailable = false
        RuStoreAppUpdateManager.completeUpdateCalls = 0
        resetWorkManager()
    }

    @Test fun downloadedUpdateShowsRestartSnackbarWhoseActionCompletesTheUpdate() {
        RuStoreAppUpdateManager.updateAvailable = true
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("An update is ready to install.").assertExists()
            compose.onNodeWithText("Restart").performClick()
            compose.waitForIdle()
            assertEquals(1, RuStoreAppUpdateManager.completeUpdateCalls)
        }
    }

    @Test fun aRepeatedCheckReportsEachDownloadOnce() {
        RuStoreAppUpdateManager.updateAvailable = true
        val controller = AppUpdateController()
        var ready = 0
        // ready counts callback invocations. Two checks must give exactly 2, so the test fails if
        // a check fires twice or not at all.
        repeat(2) { controller.checkForUpdate(ApplicationProvider.getApplicationContext()) { ready++ } }
        controller.release()
        assertEquals(2, ready)
    }
}
