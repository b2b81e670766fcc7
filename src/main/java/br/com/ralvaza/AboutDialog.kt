/*
 * The About dialog of the settings: logo, what the app is, its version, and the way to the
 * open-source notices.
 */
package br.com.ralvaza

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Sobre o app; [onLicenses] troca este diálogo pelo das licenças. */
@Composable
fun AboutDialog(onDismiss: () -> Unit, onLicenses: () -> Unit) {
    val ctx = LocalContext.current
    // A lookup failure or a null versionName leaves the version line out.
    val version = remember {
        // remember has no keys, so the package lookup runs once while the dialog stays in
        // composition and is not repeated on recomposition; flags 0 asks for no extra package
        // details.
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: ""
    }
    // A tap outside the dialog and the close button both call onDismiss, while the licences button
    // calls only onLicenses and leaves closing this dialog to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
        dismissButton = { TextButton(onClick = onLicenses) { Text(stringResource(R.string.open_source_licences)) } },
        title = { Text(stringResource(R.string.app_name)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The logo has no content description because the title already names the app.
                Image(painterResource(R.drawable.ralvaza_logo), contentDescription = null, modifier = Modifier.size(64.dp))
                Text(stringResource(R.string.about_text))
                Text(stringResource(R.string.about_desktop), color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (version.isNotEmpty()) {
                    // The label and the version are joined with a single space into one line.
                    Text(
                        stringResource(R.string.about_version) + " " + version,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
    )
}
