/*
 * Adds a git account from the add-account form, with every input and output shared through Compose
 * MutableState holders. The user name comes from RepoApi.whoAmI for hosted providers or from the
 * typed field for Other. On success the stored account goes to onAdded, and on failure a message
 * goes to erro. The busy flag is cleared before either outcome is reported.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Resolves the account's user name (asking the host unless the provider is
 * Other), then stores the account and its token.
 */
internal suspend fun addAccountAction(
    provedor: MutableState<GitProvider>,
    usuario: MutableState<String>,
    host: MutableState<String>,
    token: MutableState<String>,
    ocupado: MutableState<Boolean>,
    onAdded: (GitAccount) -> Unit,
    ctx: Context,
    erro: MutableState<String>
) {
    // runCatching turns any exception from whoAmI into a failed Result, so both branches yield a
    // Result<String> for the handling below.
    val nome = if (provedor.value != GitProvider.Other) {
        runCatching {
            RepoApi.whoAmI(
                provedor.value,
                host.value,
                token.value
            )
        }
    } else Result.success(usuario.value)
    // Cleared before the callbacks run, so the busy state is reset whether the account is stored
    // or an error is shown.
    ocupado.value = false
    nome.onSuccess { user ->
        onAdded(
            Accounts.put(
                ctx,
                provedor.value,
                host.value,
                user,
                token.value
            )
        )
    }.onFailure { error -> erro.value = apiError(ctx, error) }
}
