/*
 * Follows a cloud folder into the place chosen in the follow dialog: a new space ("" as choice)
 * or one of the local spaces not yet in the cloud (CloudFolderRules.target). Busy while it runs;
 * the result text goes to onDone, a held mass removal is kept for review, and following into the
 * open space refreshes its sync state.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Segue a pasta [space] da nuvem no destino [choice] (id de um espaço local, ou "" para um novo). */
internal fun followCloudFolder(
    space: CloudSpace,
    scope: CoroutineScope,
    ocupado: MutableState<Boolean>,
    seguir: MutableState<CloudSpace?>,
    escolha: MutableState<String?>,
    locais: MutableState<List<LocalFolder>>,
    context: Context,
    remocao: MutableState<Pair<String, String>?>,
    estado: MutableState<CloudSyncState>,
    currentSpaceId: String,
    onDone: (String) -> Unit,
    recarga: MutableIntState,
    choice: String,
) {
    // The dialog closes at once; the row buttons stay off while ocupado is set.
    seguir.value = null
    escolha.value = null
    ocupado.value = true
    scope.launch {
        val target = CloudFolderRules.target(choice.ifEmpty { null }, locais.value)
        val (local, result) = followSpace(context, space, target)
        ocupado.value = false
        val removal = result.removal
        if (local != null && removal != null) remocao.value = local.id to removal.key
        if (local?.id == currentSpaceId) estado.value = CloudSyncLog.read(context, currentSpaceId)
        onDone(cloudResultText(context, result))
        recarga.intValue++
    }
}
