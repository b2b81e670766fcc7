/*
 * Sets the vault's git author, shows any failure's message, then triggers a reload.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun setGitAuthorAndReload(
    vault: Vault,
    nome: String,
    email: String,
    aviso: MutableState<String>,
    recarga: MutableIntState,
) {
    // runCatching keeps a failure from skipping the reload increment below.
    runCatching { vault.gitSetAuthor(nome, email) }
        .onFailure { aviso.value = it.message ?: "" }
    // Refresh the listing.
    recarga.intValue++
}
