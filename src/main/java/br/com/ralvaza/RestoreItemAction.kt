/*
 * Builds the click handler that brings one item back from the trash.
 */
package br.com.ralvaza

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Restaura [item] no escopo da tela: avisa o sucesso e o que mudou nos arquivos, avisa a falha com
 * um Toast e recarrega a lista nos dois casos.
 */
internal fun restoreItemAction(
    vault: Vault,
    item: TrashItem,
    onFilesChanged: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    onRecarga: () -> Unit,
): () -> Unit = {
    scope.launch {
        runCatching { vault.restore(item.id) }
            .onSuccess {
                Toast.makeText(context, context.getString(R.string.trash_restored), Toast.LENGTH_SHORT).show()
                onFilesChanged()
            }
            .onFailure { e ->
                Toast.makeText(context, fileOpError(context, e), Toast.LENGTH_LONG).show()
            }
        onRecarga()
    }
}
