/*
 * Loads the vault's tag tree flattened into a list of tags, and falls back to an empty list on any
 * error.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState

internal class TagFilterLoad(
    private val vault: Vault,
    private val etiquetasDoFiltro: MutableState<List<String>>,
) {
    suspend fun run() {
        etiquetasDoFiltro.value = runCatching {
            TagSyntax.flatten(vault.tagTree())
        }.getOrDefault(emptyList())
    }
}
