/*
 * Shows a dialog that collects a repository URL, a space name and credentials, then clones the
 * repository into a new space on a coroutine. The fields are Compose state read on every
 * recomposition, so the host, provider and stored account are recomputed from the current URL, and
 * that choice decides which of three access forms is shown. Confirming hands the URL, the name and
 * one user/secret pair to Spaces.cloneAndOpen, passes the result to onCloned, and turns any
 * failure into a message shown under the fields. A link's access code goes with the typed password
 * and the link's author to cloneDialogAction instead.
 */
package br.com.ralvaza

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Dialog that clones a repository URL into a new space. [onCloned] receives the new space.
 */
@Composable
fun CloneDialog(
    initialUrl: String,
    initialName: String = "",
    initialToken: String = "",
    initialUser: String = "",
    initialPassword: String = "",
    author: String = "",
    authorEmail: String = "",
    onDismiss: () -> Unit,
    onCloned: (Space) -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    // Without an explicit [initialName], the name is derived from the URL.
    val nameSeed = initialName.ifEmpty {
        if (initialUrl.isEmpty()) "" else Spaces.nameFromUrl(initialUrl)
    }
    // The URL, name and user are kept with rememberSaveable, so they survive recreation of the
    // screen.
    var url by rememberSaveable { mutableStateOf(initialUrl) }
    var name by rememberSaveable { mutableStateOf(nameSeed) }
    var user by rememberSaveable { mutableStateOf("") }
    // The token and password are held with plain remember, so they are not written to saved
    // instance state and are empty again after recreation.
    var token by remember { mutableStateOf("") }
    val senha = remember { mutableStateOf("") }
    var password by senha
    val ocupado = remember { mutableStateOf(false) }
    var busy by ocupado
    val erro = remember { mutableStateOf("") }
    var error by erro

    // These values are derived from the current url on each recomposition, so editing the URL can
    // switch the dialog between the account form and the manual token form.
    val host = Accounts.hostOf(url)
    val provider = GitLinks.providerOf(host)
    // Access data handed in with the link (e.g. from a QR code) switches to the QR access form.
    val comAcesso = initialToken.isNotEmpty()
    val account = Accounts.forHost(context, host)
    // editted is true once the URL or name differs from its starting value, or any user, token or
    // password has been typed.
    EditDialog(
        editted = url != initialUrl || name != nameSeed || user.isNotEmpty() || token.isNotEmpty() || password.isNotEmpty(),
        busy = busy,
        onDismiss = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                        error = ""
                        busy = true
            scope.launch {
                // The access code is unsealed with the password into the account it clones with.
                if (comAcesso) return@launch cloneDialogAction(true, context, host, account, provider, author, authorEmail, onCloned,
                    senha, initialToken, erro, ocupado, mutableStateOf(token), mutableStateOf(user), mutableStateOf(url), mutableStateOf(name))
                try {
                    // One user/secret pair is chosen. For example, with no stored account, a
                    // provider other than Other with token "t" sends ("oauth2", "t"),
                    // while Other with user "u" sends ("u", "t"). With a stored account, both
                    // strings are empty.
                    val opened = Spaces.cloneAndOpen(
                        context, url, name,
                        // Order: account → manual token → anonymous.
                        if (account != null) ""
                        else if (provider != GitProvider.Other) "oauth2" else user,
                        if (account != null) "" else token,
                    )
                    // onCloned is only reached when cloneAndOpen returns without throwing.
                    onCloned(opened)
                } catch (e: CloneFailure) {
                    // A resId of 0 means the failure carries no message resource, so the raw cause
                    // is translated instead; otherwise the resource is formatted with detail when
                    // detail is present.
                    error = if (e.resId == 0) {
                        Spaces.friendlyCloneError(context, e.raw)
                    } else {
                        e.detail?.let { context.getString(e.resId, it) }
                            ?: context.getString(e.resId)
                    }
                } catch (e: Exception) {
                    // Any other exception gets the same friendly translation, so the user never
                    // sees a raw stack message.
                    error = Spaces.friendlyCloneError(context, e)
                } finally {
                    // finally clears busy on success and on failure alike; error was already
                    // cleared when the attempt began, so an old message never stays next to a new
                    // attempt.
                    busy = false
                }
            }
            }) { Text(stringResource(R.string.clone)) }
        },
        title = { Text(stringResource(R.string.clone_repository)) },
        content = {
        Column(
            // The fields can outgrow the dialog; the column scrolls so they stay reachable.
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With access data handed in, the URL is read-only.
            OutlinedTextField(
                value = url,
                // An empty name follows the link; a typed name is left alone.
                onValueChange = { url = it.trim(); if (name.isEmpty()) name = Spaces.nameFromUrl(url) },
                readOnly = comAcesso,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.repository_url)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            // The name is stored as typed; only the token label below trims it.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.space_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            // These three branches match the credential order used on confirm: QR access data,
            // then a stored account for the host, then manual entry.
            if (comAcesso) {
                Text(
                    stringResource(R.string.qr_access_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(stringResource(R.string.qr_password)) },
                    singleLine = true,
                    // The password is a secret; keyboard suggestions are off.
                    visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
            } else if (account != null) {
                // Shows the account's user, or its host when the user is empty.
                Text(
                    stringResource(R.string.clone_with_account,
                        account.user.ifEmpty { account.host }),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    stringResource(R.string.clone_access),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    stringResource(R.string.clone_public_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The token is trimmed on each change, so pasted whitespace never reaches the
                // clone.
                OutlinedTextField(
                    value = token,
                    onValueChange = { token = it.trim() },
                    label = { Text(stringResource(R.string.token)) },
                    singleLine = true,
                    // A token is a secret; keyboard suggestions are off.
                    visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                //A link when the host can be deep-linked to token creation; empty otherwise.
                val page = GitLinks.newTokenPage(
                    url,
                    stringResource(R.string.token_label_phone, name.trim()),
                    stringResource(
                        R.string.token_description_phone,
                        android.net.Uri.parse(url).path?.removePrefix("/") ?: "",
                    ),
                )
                // An empty page means the host has no token-creation link, so no button is drawn.
                if (page.isNotEmpty()) {
                    TextButton(onClick = {
                        runCatching {
                            // runCatching discards any exception from startActivity, for example
                            // when no app can open the link.
                            context.startActivity(
                                android.content.Intent(
                                    android.content.Intent.ACTION_VIEW,
                                    android.net.Uri.parse(page),
                                ),
                            )
                        }
                    }) { Text(stringResource(R.string.create_token_link)) }
                }
                // The username field appears only for Gitea and Other. For other known providers
                // the user sent on confirm is fixed to "oauth2", and a typed user would be
                // ignored.
                if (provider == GitProvider.Gitea || provider == GitProvider.Other) {
                    OutlinedTextField(
                        value = user,
                        onValueChange = { user = it.trim() },
                        label = { Text(stringResource(R.string.username_for_token)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // The spinner stays visible from the click until the finally block clears busy.
            if (busy) CircularProgressIndicator()
            if (error.isNotEmpty()) {
                // error holds an already translated message, so it is shown as is in the theme's
                // error colour.
                Text(error, color = MaterialTheme.colorScheme.error)
            }
        }
        },
    )
}
