/*
 * Holds the label lambdas that the dashboard passes as button content; each is a RowScope
 * composable that draws one string resource, and the button supplies the row around it.
 */
package app.torvador.gateway.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.torvador.gateway.R

// Button contents used by the dashboard screen
internal val upgradeButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.dashboard_upgrade)) }
/**
 * Same label as upgradeButtonContent, but a separate value, so each button's text can change
 * independently.
 */
internal val upgradeLinkContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.dashboard_upgrade)) }
/**
 * Draws only the label; the page this button opens is chosen where it is used.
 */
internal val openDashboardButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.dashboard_open_dashboard)) }
/**
 * Draws only the label; the docs path is attached by the click handler in the dashboard screen.
 */
internal val exploreDocsButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.dashboard_explore_docs)) }
