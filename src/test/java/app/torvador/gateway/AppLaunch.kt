/*
 * Launches MainActivity under Robolectric, walks the Compose semantics tree to print every text
 * shown, and saves a PNG of the root node. The run waits for Compose to go idle first, so the
 * printed texts and the image reflect the settled first screen.
 */
package app.torvador.gateway

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import app.torvador.gateway.relay.DeviceTokenStore
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric as a phone would: the real TorvaDorApplication, then
 * MainActivity. Prints the texts on the screen and writes a screenshot. Not part of the test run;
 * README.md has the command. -Dgateway.serverUrl=URL stores URL as the device's server first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLaunch {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        System.getProperty("gateway.serverUrl")?.let { DeviceTokenStore(appContext).setServerUrl(it) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println("Screen texts:")
            // The unmerged tree is used so that each Text node is listed on its own instead of
            // being merged into a parent's semantics.
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            // The path comes from the gateway.screenshot property and defaults to
            // target/app-start.png relative to the working directory. absoluteFile makes the
            // printed path unambiguous.
            val png = File(System.getProperty("gateway.screenshot", "target/app-start.png")).absoluteFile
            png.outputStream().use {
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("Screenshot: $png")
        }
    }

    /**
     * Collects texts depth-first: a node's own texts come before those of its children, in child
     * order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
