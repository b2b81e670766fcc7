/*
 * Lists the open-source libraries the app is built with, each with its licence.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** As bibliotecas de terceiros e suas licenças (nomes próprios, sem tradução). */
private val AVISOS = listOf(
    "Kotlin, kotlinx.coroutines" to "Apache License 2.0",
    "AndroidX, Jetpack Compose, Material 3" to "Apache License 2.0",
    "WorkManager" to "Apache License 2.0",
    "Google ML Kit Text Recognition" to "ML Kit Terms of Service",
    "Lucide icons" to "ISC License",
)

/**
 * Shows each pair in AVISOS inside a dialog. The close button and a tap outside both call
 * onDismiss, so the caller decides when the dialog goes away by dropping it from composition.
 */
@Composable
fun NoticesDialog(onDismiss: () -> Unit) {
    // The body is capped at 420dp and scrolls inside the dialog, so a longer AVISOS list does not
    // push the close button off screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
        title = { Text(stringResource(R.string.open_source_licences)) },
        text = {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows keep the order of AVISOS, one per pair.
                for ((nome, licenca) in AVISOS) {
                    // The name and its licence sit in their own Column, so spacedBy(8.dp) spaces
                    // whole entries apart while the two lines of an entry stay together.
                    Column {
                        Text(nome, style = MaterialTheme.typography.bodyMedium)
                        // The licence is smaller and muted so that the library name reads first.
                        Text(licenca, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        },
    )
}
