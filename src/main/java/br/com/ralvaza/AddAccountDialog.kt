/*
 * Builds a Compose dialog for adding a git account. The user picks a provider from
 * GitProvider.entries, edits the host, enters a username when the provider is Other, and pastes a
 * token. Save launches Accounts.resolve in a coroutine, then either passes the GitAccount to
 * onAdded or shows the error. While the call runs, ocupado disables save and shows a spinner.
 */
package br.com.ralvaza

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Add-account dialog: pick a provider, enter the host and paste a token; saving runs in the background. */
@Composable
internal fun AddAccountDialog(onDismiss: () -> Unit, onAdded: (GitAccount) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Provider, host and username use rememberSaveable and survive activity recreation. Token,
    // busy flag and error use plain remember, so they reset to their initial values on recreation.
    var provedor by rememberSaveable { mutableStateOf(GitProvider.GitHub) }
    var host by rememberSaveable { mutableStateOf(GitProvider.GitHub.defaultHost) }
    var usuario by rememberSaveable { mutableStateOf("") }   // only asked for with GitProvider.Other
    var token by remember { mutableStateOf("") }
    var ocupado by remember { mutableStateOf(false) }
    var erro by remember { mutableStateOf("") }
    // The dialog counts as dirty once any field differs from its starting default. Choosing GitLab
    // and then GitHub again restores the GitHub host, so that alone leaves it clean.
    EditDialog(
        dirty = provedor != GitProvider.GitHub || host != GitProvider.GitHub.defaultHost || usuario.isNotEmpty() || token.isNotEmpty(),
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.account_add)) },
        topActions = {
            TextButton(
                enabled = !ocupado && host.isNotEmpty() && token.isNotEmpty() &&
                    (provedor != GitProvider.Other || usuario.isNotEmpty()),
                onClick = {
                    ocupado = true; erro = ""
                    scope.launch {
                        // The call runs in the composition's scope, so it is cancelled if the
                        // dialog leaves composition. usuario is passed for every provider,
                        // including a value typed before switching away from Other.
                        val r = Accounts.resolve(ctx, provedor, host.ifBlank { provedor.defaultHost }, token, usuario)
                        // Clearing ocupado before fold re-enables the button whether resolve
                        // succeeds or fails.
                        ocupado = false
                        // A failure with no message falls back to the generic error_auth string.
                        r.fold({ onAdded(it) }, { erro = it.message ?: ctx.getString(R.string.error_auth) })
                    }
                },
            ) {
                Text(stringResource(R.string.account_save))
            }
        },
        busy = ocupado,
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // One selectable row per provider. Selecting a row also replaces host with that
                // provider's defaultHost, discarding any host edit.
                GitProvider.entries.forEach { p ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .selectable(selected = provedor == p, onClick = { provedor = p; host = p.defaultHost }, role = Role.RadioButton),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With onClick null, clicks go to the row's selectable modifier, so the
                        // whole row is the radio target.
                        RadioButton(selected = provedor == p, onClick = null)
                        Text(providerLabel(p))
                    }
                }
                OutlinedTextField(
                    value = host,
                    onValueChange = { host = it.trim().removePrefix("https://").trimEnd('/') },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.account_host)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                // The username field appears only for Other, matching the save button's extra
                // requirement.
                if (provedor == GitProvider.Other) {
                    OutlinedTextField(
                        value = usuario,
                        onValueChange = { usuario = it.trim() },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.account_username)) },
                        singleLine = true,
                    )
                }
                // The token is trimmed as typed and masked on screen.
                OutlinedTextField(
                    value = token,
                    onValueChange = { token = it.trim() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.account_token)) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                Text(
                    stringResource(R.string.account_token_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The token-page link appears only when tokenPage returns a URL and the host is
                // non-empty. runCatching swallows a failed startActivity, such as when no app
                // handles the view intent.
                Accounts.tokenPage(provedor, host)?.takeIf { host.isNotEmpty() }?.let { url ->
                    TextButton(onClick = {
                        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    }) { Text(stringResource(R.string.account_open_tokens)) }
                }
                if (ocupado) CircularProgressIndicator()
                // The error stays visible until the next save attempt clears it.
                if (erro.isNotEmpty()) Text(erro, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}
