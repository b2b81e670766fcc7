/*
 * Creates a cloud folder from the typed name, clears the busy flag, then either opens the folder
 * list or shows the failure text.
 */
package br.com.ralvaza

import android.content.Context

import androidx.compose.runtime.MutableState

/** Cria a pasta pedida e aplica seu resultado nas telas. */
internal suspend fun createFirstFolder(
    context: Context, vault: Vault, currentSpaceId: String?,
    nome: MutableState<String>, criando: MutableState<Boolean>,
    falha: MutableState<String>, onFilesChanged: () -> Unit, onFolders: () -> Unit
) {
    val result = createCloudFolder(
        context, vault, currentSpaceId, nome.value)
    criando.value = false
    // Files refresh even on failure if any arrived or conflicted.
    if (result.incoming > 0 || result.conflicts.isNotEmpty()) onFilesChanged()
    if (result.fine) onFolders()
    else falha.value = cloudResultText(context, result)
}
