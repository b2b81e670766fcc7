/*
 * Draws the two trailing buttons of a trash row, restore and delete forever, side by side and
 * aligned to the top. Restore runs the handler built by restoreItemAction. Delete forever removes
 * nothing itself: it only hands the item to onApagarDe, and whoever holds that state has to act
 * on it.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope

/** Bloco de ações (restaurar/apagar para sempre), colado ao trailing da linha. */
@Composable
internal fun TrashItemActions(
    scope: CoroutineScope,
    context: Context,
    vault: Vault,
    item: TrashItem,
    onFilesChanged: () -> Unit,
    onRecarga: () -> Unit,
    onApagarDe: (TrashItem?) -> Unit,
) {
    Row(verticalAlignment = Alignment.Top) {
        // The handler is rebuilt only when one of the listed keys changes. onRecarga is captured
        // but is not a key, so the handler keeps the callback it was first built with.
        val acaoRestaurar =
            remember(
                scope,
                context,
                vault,
                item,
                onFilesChanged,
            ) {
                // The value returned here is passed straight to onClick, so restoreItemAction has
                // to return the click handler instead of doing the restore.
                restoreItemAction(vault, item, onFilesChanged, context, scope, onRecarga)
            }
        IconAction(
            icon = R.drawable.tb_arrow_back_up,
            label = stringResource(R.string.trash_restore),
            onClick = acaoRestaurar,
        )
        // Marca o item para o diálogo de confirmação de exclusão definitiva.
        val acaoApagarParaSempre =
            remember(item) { { onApagarDe(item) } }
        // The lambda is remembered by item only, so it calls whichever onApagarDe it captured when
        // the item last changed.
        IconAction(
            icon = R.drawable.tb_trash,
            label = stringResource(R.string.trash_delete_forever),
            onClick = acaoApagarParaSempre,
        )
    }
}
