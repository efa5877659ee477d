/*
 * Shows the paired device's dashboard: the server address, buttons that open pages of that server
 * in the browser, a load error if there is one, and the message list. Its state comes from
 * rememberDashboardStateHolder, whose serverUrl feeds both the header and every link, and whose
 * messages holder is handed to MessagesSection. Each button builds its URL by joining the server
 * URL with one of the fixed paths below.
 */
package app.torvador.gateway.dashboard

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R
import app.torvador.gateway.messages.MessagesSection

/** The paired device's home: its server, links to the web pages, and the messages. */
@Composable
fun DashboardScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val holder = rememberDashboardStateHolder(context)
    // The lambda reads holder.serverUrl when clicked, so the link always uses the value current at
    // that moment.
    val open = { path: String -> openPage(context, holder.serverUrl, path) }

    Column(modifier.fillMaxSize().padding(16.dp)) {
        Text(stringResource(R.string.dashboard_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.dashboard_server, holder.serverUrl), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        Row {
            Button(onClick = { open(UPGRADE_PATH) }, content = upgradeButtonContent)
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { open(DASHBOARD_PATH) }, content = openDashboardButtonContent)
        }
        Row {
            TextButton(onClick = { open(DOCS_PATH) }, content = exploreDocsButtonContent)
            // A second way to the same billing path as the first button, drawn as a text link.
            TextButton(onClick = { open(UPGRADE_PATH) }, content = upgradeLinkContent)
        }
        // Appears only while the holder reports an error, with that error formatted into the
        // string resource.
        holder.loadError?.let {
            Text(stringResource(R.string.dashboard_load_failed, it), color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(8.dp))
        // weight(1f) gives the message list all the height left below the header rows.
        MessagesSection(holder.messages, Modifier.weight(1f))
    }
}

private const val UPGRADE_PATH = "/web/billing"
private const val DASHBOARD_PATH = "/web"
private const val DOCS_PATH = "/docs"

/** Opens [path] under the server URL in the browser; nothing happens without one. */
private fun openPage(context: Context, serverUrl: String, path: String) {
    runCatching {
        // trimEnd('/') avoids a double slash: a server URL ending in '/' plus "/docs" gives a
        // single slash. NEW_TASK lets the start work from a non-activity context, and runCatching
        // swallows failures such as no app to handle the URL, so the click then does nothing.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(serverUrl.trimEnd('/') + path)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
