/*
 * The part of the cloud screen that puts the open space in the cloud: the name of the new cloud
 * folder, what the first upload would hold (Cloud.preview of the vault), and create or not now.
 * Back closes it like not now.
 */
package br.com.ralvaza

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Nome da pasta nova da nuvem e prévia do que sobe. */
@Composable
internal fun cloudFolderCreationBody(
    onBack: () -> Unit,
    vault: Vault,
    text: String,
    onTextChange: (String) -> Unit,
    onConfirm: () -> Unit,
    label: String,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val previa = remember(vault) { mutableStateOf<CloudPreview?>(null) }
    LaunchedEffect(vault) {
        previa.value = cloudSafe({ CloudPreview(CloudCode.INTERNAL) }) { loadCloudPreview(ctx, vault) }
    }
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.cloud_step_folder), style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            label = { Text(label) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        val p = previa.value
        // A preview that failed says nothing; only a counted one shows its numbers.
        when {
            p == null -> Text(stringResource(R.string.cloud_counting), color = MaterialTheme.colorScheme.onSurfaceVariant)
            p.code == CloudCode.OK -> Text(
                pluralStringResource(R.plurals.cloud_preview_files, p.files, p.files) + " · " + cloudSizeText(ctx, p.bytes),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cloud_not_now)) }
            Button(onClick = onConfirm, enabled = text.isNotBlank()) { Text(stringResource(R.string.cloud_create_go)) }
        }
    }
}
