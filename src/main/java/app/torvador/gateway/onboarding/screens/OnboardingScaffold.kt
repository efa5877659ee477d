/*
 * Gives the later onboarding steps a shared frame: a row with a back button and the title, a gap,
 * then the step's own content in a scrolling column. Steps pass their body as a ColumnScope
 * lambda, so they can use column modifiers such as weight directly.
 */
package app.torvador.gateway.onboarding.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R

/** The layout of the later onboarding steps: a back arrow with the title, then the step's content. */
@Composable
internal fun OnboardingStep(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the padding scrolls with the content and the whole
    // step can scroll when its fields don't fit, for example with many SIMs.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrow is auto-mirrored and flips in right-to-left layouts; its content
            // description gives the button an accessible label.
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
            }
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(16.dp))
        // Runs in the column's scope, below the header and the gap.
        content()
    }
}
