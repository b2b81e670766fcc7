/*
 * Puts the open space in the cloud under the name typed: a new cloud folder is created from the
 * vault and the first upload runs. Busy while it runs; afterwards the form closes, the result
 * text goes to aviso and the list reloads.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Cria a pasta da nuvem [nome] a partir do cofre aberto. */
internal fun onNameConfirmed(
    scope: CoroutineScope,
    ocupado: MutableState<Boolean>,
    criar: MutableState<Boolean>,
    context: Context,
    vault: Vault,
    currentSpaceId: String,
    onFilesChanged: () -> Unit,
    aviso: MutableState<String>,
    recarga: MutableIntState,
    nome: String,
) {
    ocupado.value = true
    scope.launch {
        val result = createCloudFolder(context, vault, currentSpaceId, nome.trim())
        ocupado.value = false
        criar.value = false
        aviso.value = cloudResultText(context, result)
        recarga.intValue++
        // Se a sincronização trouxe algo, os arquivos mudaram.
        if (result.incoming > 0 || result.conflicts.isNotEmpty()) onFilesChanged()
    }
}
