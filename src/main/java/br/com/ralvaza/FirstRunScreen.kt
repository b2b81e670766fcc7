/*
 * Shows the first-run screen, which offers three ways to start: a fresh vault, linking with a
 * computer by QR scan or URL clone, or importing a zip archive. The fresh and computer paths only
 * call the caller's callbacks. The zip path does its own work: it picks a file through the system
 * content picker, streams it into Vault.importZip on a coroutine, and reports the result by toast.
 * The shared importando flag disables the other buttons and swaps the zip button for a spinner
 * while an import runs.
 */
package br.com.ralvaza

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun FirstRunScreen(
    vault: Vault,
    onFresh: () -> Unit,
    onScanQr: () -> Unit,
    onCloneByUrl: () -> Unit,
    onImported: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set to true for as long as an import coroutine runs; every card reads it, so no other path
    // can start in the middle of an import.
    var importando by remember { mutableStateOf(false) }

    // Recebe o zip escolhido no seletor de arquivos (null quando cancelado) e o importa no cofre.
    val onUri = remember(ctx, vault, onImported, scope) {
        { uri: Uri? ->
            if (uri != null) {
                scope.launch {
                    importando = true
                    val result = runCatching {
                        // A null stream from openInputStream becomes an exception through the !!
                        // operator, and runCatching sends it to the failure toast like any import
                        // error; use closes the stream whether importZip returns or throws.
                        ctx.contentResolver.openInputStream(uri)!!.use { vault.importZip(it) }
                    }
                    // Cleared before either branch runs, so the spinner goes away on success and
                    // on failure alike.
                    importando = false
                    result.onSuccess { zi ->
                        Toast.makeText(ctx, ctx.getString(R.string.imported, zi.imported), Toast.LENGTH_LONG).show()
                        // The count toast always appears, but the screen is left only when
                        // FirstRun.finishes accepts the Zip path with this imported count;
                        // otherwise the user stays here and can pick another option.
                        if (FirstRun.finishes(FirstRun.Path.Zip, imported = zi.imported)) {
                            onImported()
                        }
                    }
                    // Falls back to e.toString() when the exception has no message, so
                    // coreErrorText always receives some text.
                    result.onFailure { e ->
                        Toast.makeText(ctx, ctx.getString(R.string.import_failed, coreErrorText(ctx, e.message ?: e.toString())), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
    // GetContent hands the picker's result to onUri, and the picker is limited to the MIME type
    // passed at launch.
    val importar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), onUri)

    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.first_run_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.first_run_body), color = MaterialTheme.colorScheme.onSurfaceVariant)

        FirstRunCard(
            icon = R.drawable.tb_file_plus,
            title = stringResource(R.string.first_run_fresh),
            body = stringResource(R.string.first_run_fresh_body),
            actions = {
                Button(onClick = onFresh, enabled = !importando) { Text(stringResource(R.string.first_run_fresh_action)) }
            },
        )

        FirstRunCard(
            icon = R.drawable.tb_link,
            title = stringResource(R.string.first_run_computer),
            body = stringResource(R.string.first_run_computer_body),
            actions = {
                Button(onClick = onScanQr, enabled = !importando) { Text(stringResource(R.string.first_run_scan_qr)) }
                TextButton(onClick = onCloneByUrl, enabled = !importando) { Text(stringResource(R.string.first_run_cloud_by_url)) }
            },
        )

        FirstRunCard(
            icon = R.drawable.tb_download,
            title = stringResource(R.string.first_run_zip),
            body = stringResource(R.string.first_run_zip_body),
            actions = {
                if (importando) CircularProgressIndicator(Modifier.size(32.dp))
                else Button(onClick = { importar.launch("application/zip") }) { Text(stringResource(R.string.first_run_zip_action)) }
            },
        )
    }
}

/**
 * Draws one option as a full-width outlined card: a tinted icon and a title in a row, then the
 * body text, then the caller's action buttons below it.
 */
@Composable
private fun FirstRunCard(icon: Int, title: String, body: String, actions: @Composable () -> Unit) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
                Text(title, style = MaterialTheme.typography.titleMedium)
            }
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant)
            actions()
        }
    }
}
