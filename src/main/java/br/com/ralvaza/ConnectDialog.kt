/*
 * Shows a Compose dialog that takes a repository URL and, when no saved account matches the URL's
 * host, an optional token and user name, then calls Sync.connect in a coroutine. The host parsed
 * from the URL drives the rest: it picks the provider, looks up a stored GitAccount, and decides
 * which fields appear. While the call runs, busy disables the confirm button and shows a spinner.
 * An empty error string in the result hands it to onDone; a non-empty one is shown and the form is
 * unlocked for another try.
 */
package br.com.ralvaza

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Diálogo para ligar um espaço a um repositório git: guarda os campos do
// formulário, confere se estão prontos e inicia a conexão.
@Composable
internal fun ConnectDialog(vault: Vault, onDismiss: () -> Unit, onDone: (SyncResult) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A URL e o utilizador usam `rememberSaveable` e sobrevivem à recriação do
    // processo; o token fica só em `remember` e não vai para o `Bundle`.
    val url = rememberSaveable { mutableStateOf("") }
    val user = rememberSaveable { mutableStateOf("") }
    val token = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    // Host, provider and account are recomputed on every recomposition, so typing or editing the
    // URL switches the visible fields live.
    val host = Accounts.hostOf(url.value)
    val provider = GitLinks.providerOf(host)
    // With an empty host the account lookup is skipped and account is null, which also hides the
    // token and user fields below.
    val account: GitAccount? = if (host.isEmpty()) null else Accounts.forHost(ctx, host)
    // Computed once per dialog; if no space has this vault's id, the raw id is used, and the name
    // only feeds the token label text.
    val spaceName = remember { Spaces.all(ctx).firstOrNull { it.id == vault.id }?.name ?: vault.id }

    // valid only checks that some field has text, so typing just a token already makes it true;
    // whether the connect button is enabled comes separately from ready.
    EditDialog(
        valid = url.value.isNotEmpty() || user.value.isNotEmpty() || token.value.isNotEmpty(),
        onDismiss = onDismiss,
        confirm = {
            val hasAccount = account != null
            val ready = !busy.value && GitLinks.connectReady(url.value, hasAccount, token.value, user.value)
            TextButton(
                onClick = {
                    busy.value = true
                    error.value = ""
                    scope.launch {
                        // A matched account's user and token take priority over the typed ones, so
                        // the typed values are sent only when account is null. The previous error
                        // was cleared just before launching, so a stale message never sits beside
                        // a new attempt.
                        val result = Sync.connect(
                            ctx, vault, url.value, host,
                            account?.user ?: user.value, account?.let { Accounts.token(ctx, it) } ?: token.value,
                        )
                        // Success is signalled by an empty error string; busy is left true here,
                        // so the button stays disabled after onDone.
                        if (result.error.isEmpty()) {
                            onDone(result)
                        } else {
                            // On failure the message is kept and busy reset, which re-enables the
                            // button and hides the spinner so the user can edit and retry.
                            error.value = result.error
                            busy.value = false
                        }
                    }
                },
                enabled = ready,
            ) { Text(stringResource(R.string.connect)) }
        },
        // A seção central rola quando não cabe na altura do diálogo.
        // A URL é guardada aparada, igual aos campos ao lado.
        content = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(text = stringResource(R.string.connect_empty_repo), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = url.value, onValueChange = { url.value = it.trim() },
                    label = { Text(stringResource(R.string.git_repo_url)) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                // There are three layouts: with a matched account, only a note naming its user (or
                // its host when the user is empty); with a host but no account, the token field,
                // token page link and possibly a user field; with no host, only the URL field.
                if (account != null) {
                    Text(
                        text = stringResource(
                            R.string.clone_with_account,
                            account.user.ifEmpty { account.host },
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (host.isNotEmpty()) {
                    // The token is trimmed on every keystroke like the URL, so pasted whitespace
                    // never reaches Sync.connect.
                    OutlinedTextField(
                        value = token.value, onValueChange = { token.value = it.trim() },
                        label = { Text(stringResource(R.string.git_token_optional)) },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                    // Link para a página de criar um token no provedor; o botão
                    // só aparece quando `newTokenPage` devolve uma URL.
                    val tokenUrl = GitLinks.newTokenPage(
                        url.value,
                        stringResource(R.string.token_label_phone, spaceName),
                        stringResource(R.string.token_description_phone, Uri.parse(url.value).path?.removePrefix("/").orEmpty()),
                    )
                    if (tokenUrl.isNotEmpty()) {
                        TextButton(
                            onClick = {
                                // Sem um app que abra o link, a falha é ignorada.
                                runCatching {
                                    ctx.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(tokenUrl),
                                        ),
                                    )
                                }
                            },
                        ) { Text(stringResource(R.string.open_token_page)) }
                    }
                    // Only these two providers get a user name field; for the others no field is
                    // shown, though user.value still keeps any earlier text and is still sent.
                    if (provider == GitProvider.Gitea || provider == GitProvider.Other) {
                        OutlinedTextField(
                            value = user.value, onValueChange = { user.value = it.trim() },
                            label = { Text(stringResource(R.string.git_username_optional)) },
                            singleLine = true, modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // The spinner and the error sit inside the scrolling column, so they can scroll
                // out of view on a short dialog.
                if (busy.value) CircularProgressIndicator()
                // The error stays visible until the next press of connect clears it.
                if (error.value.isNotEmpty()) {
                    Text(text = error.value, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        title = { Text(stringResource(R.string.connect_title)) },
        busy = busy.value,
    )
}
