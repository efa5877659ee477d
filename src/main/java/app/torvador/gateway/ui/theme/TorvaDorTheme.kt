/*
 * Wraps content in MaterialTheme. In dark mode it uses TealLight as primary and secondary, and
 * otherwise it uses Teal. All other scheme colors keep the Material defaults.
 */
package app.torvador.gateway.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Teal = Color(0xFF00796B)
private val TealLight = Color(0xFF4DB6AC)

@Composable
fun TorvaDorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) {
            darkColorScheme(primary = TealLight, secondary = TealLight)
        } else {
            lightColorScheme(primary = Teal, secondary = Teal)
        },
        content = content,
    )
}
