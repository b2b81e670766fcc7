/*
 * Creates a cloud folder, then clears ocupado and criar, puts the result text in aviso and
 * increments recarga.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun createFolderAndRefresh(
    context: Context,
    vault: Vault,
    currentSpaceId: String,
    nome: String,
    onFilesChanged: () -> Unit,
    ocupado: MutableState<Boolean>,
    criar: MutableState<Boolean>,
    aviso: MutableState<String>,
    recarga: MutableIntState,
) {
    // The state updates below run only after this suspending call returns.
    val result = createCloudFolder(context, vault, currentSpaceId, nome)
    ocupado.value = false
    criar.value = false
    aviso.value = cloudResultText(context, result)
    // Bumping recarga changes Compose state, so readers of it are notified; this happens before
    // any onFilesChanged call.
    recarga.intValue++
    // Se a sincronização trouxe algo, os arquivos mudaram.
    if (result.incoming > 0 || result.conflicts.isNotEmpty()) onFilesChanged()
}
