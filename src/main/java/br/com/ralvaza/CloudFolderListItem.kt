/*
 * Renders one cloud folder row. A folder followed by the current space gets a linked card whose
 * sync button runs a cloud sync and, when the sync holds back a mass removal, records the pending
 * removal and shows it in the sync state; any other outcome shows the state the sync recorded.
 * Any other folder gets a plain row with a Follow or Leave button. All state is hoisted
 * MutableState owned by the caller.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Conteúdo de UMA pasta dentro do `items {}`. Monta o ramo "seguindo"
// (o mesmo espaço da tela) e a linha plana `ListItem` dos demais.
@Composable
internal fun LazyItemScope.CloudFolderItemContent(
    items: List<CloudFolderRow>,
    index: Int,
    currentSpaceId: String,
    coroutineScope: CoroutineScope,
    context: Context,
    vault: Vault,
    onFilesChanged: () -> Unit,
    lixeira: MutableState<Boolean?>,
    onBack: () -> Unit,
    estado: MutableState<CloudSyncState>,
    ocupado: MutableState<Boolean>,
    aviso: MutableState<String>,
    remocao: MutableState<Pair<String, String>?>,
    deixar: MutableState<CloudFolderRow?>,
    onSwitch: (CloudSpace) -> Unit,
    seguir: MutableState<CloudSpace?>
) {
    // index must lie within items, or this throws.
    val folder = items[index]

    val space = folder.follower
    // A folder followed by a different space falls through to the plain row and shows a Leave
    // button.
    if (space != null && space.id == currentSpaceId) {
        LinkedFolderCard(
            name = folder.cloud.name.ifBlank { space.name },
            spaceName = space.name,
            sync = estado.value,
            ocupado = ocupado.value,
            onSync = {
                coroutineScope.launch {
                    // Marking busy before the sync disables the card and every row button while it
                    // runs.
                    ocupado.value = true
                    aviso.value = ""
                    // An empty confirmation is passed, and an unlinked folder comes back as not_linked.
                    val result = runCloudSync(context, vault, "")
                    // The list is refreshed on every outcome, before the removal check.
                    onFilesChanged()
                    val removal = result.removal
                    if (removal != null) {
                        // The held removal waits for the person: its key confirms or undoes it.
                        remocao.value = space.id to removal.key
                        estado.value = CloudSyncState(
                            lastOk = estado.value.lastOk,
                            code = result.code,
                            waiting = result.waitingUnmetered,
                            removalCount = removal.count,
                        )
                    } else {
                        // Any other outcome shows what the sync recorded for the space.
                        estado.value = CloudSyncLog.read(context, space.id)
                    }
                    ocupado.value = false
                }
            },
            naLixeira = { lixeira.value = !(lixeira.value ?: false) },
            onDeixar = { deixar.value = folder },
            onVoltar = onBack
        )
    } else {
        ListItem(
            headlineContent = {
                androidx.compose.material3.Text(
                    remember(folder) {
                        // A blank cloud name falls back to the follower's name, then to the cloud id.
                        folder.cloud.name.ifBlank {
                            folder.follower?.name ?: folder.cloud.id
                        }
                    }
                )
            },
            supportingContent = {
                Button(
                    onClick = {
                        if (space == null) onSwitch(folder.cloud)
                        else {
                            // A folder that another space already follows can only be left,
                            // through the same flow as the card's leave action.
                            deixar.value = folder
                        }
                    },
                    enabled = !(ocupado.value || seguir.value != null)
                ) {
                    androidx.compose.material3.Text(
                        remember(space) {
                            // The label follows the same null check as the click handler.
                            if (space == null) "Seguir"
                            else "Deixar"
                        }
                    )
                }
            }
        )
        // Only plain rows get a divider.
        androidx.compose.material3.HorizontalDivider()
    }
}
