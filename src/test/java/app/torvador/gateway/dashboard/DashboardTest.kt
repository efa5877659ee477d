package app.torvador.gateway.dashboard

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import app.torvador.gateway.MainActivity
import app.torvador.gateway.resume
import app.torvador.gateway.awaitText
import app.torvador.gateway.mainThreadComposeRule
import app.torvador.gateway.message
import app.torvador.gateway.pairWith
import app.torvador.gateway.resetWorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule val compose = mainThreadComposeRule<MainActivity>()
    private val backend = BackendStandIn().start()

    @After fun tearDown() {
        backend.stop()
        resetWorkManager()
    }

    @Test fun pairedDeviceSeesTheDashboardRefreshedOnResumeWithItsWebPages() {
        backend.messages += message("m1", "incoming", "delivered", "First message")
        pairWith(backend)
        compose.resume()
        compose.awaitText("First message")

        backend.messages += message("m2", "outgoing", "sent", "Second message")
        // The second message is added after the first render, so it can appear only if resuming
        // fetches the list again.
        compose.resume()
        compose.awaitText("Second message")

        for ((button, path) in listOf("Upgrade" to "web/billing", "Open dashboard" to "web", "Explore docs" to "docs")) {
            // Upgrade stands twice: as the main button and beside the docs link.
            compose.onAllNodesWithText(button)[0].performClick()
            // nextStartedActivity removes the oldest unread start, so each pass of the loop reads
            // the intent fired by its own click.
            val started = shadowOf(compose.activity.application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            // The expected link is the backend URL joined directly with the path, e.g. url +
            // "web/billing" for Upgrade.
            assertEquals(backend.url + path, started.dataString)
        }
    }
}
