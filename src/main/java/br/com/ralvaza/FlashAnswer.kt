/*
 * Saves a grade for a card in the vault and, only after a successful save, refreshes the queue
 * with the intervals of the returning card.
 */
package br.com.ralvaza

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Grava a resposta; em falha mostra a mensagem do erro. Se gravou e há um
 *  cartão de volta, busca os intervalos dele e refaz a fila com eles. */
internal suspend fun answerFlashCard(
    scope: RowScope,
    vault: Vault,
    atual: FlashCard,
    nota: Int,
    ctx: Context,
    volta: FlashCard?,
    fila: SnapshotStateList<FlashCard>,
) {
    runCatching { vault.flashAnswer(atual, nota) }.onFailure { error ->
        Toast.makeText(ctx, error.message, Toast.LENGTH_LONG).show()
    }.onSuccess {
        // If flashIntervals fails, getOrNull gives null and the queue stays as it is. If volta is
        // null, nothing follows the save.
        volta?.let { runCatching { vault.flashIntervals(it) }.getOrNull()
            ?.let { fresh -> FlashQueue.refresh(fila, it, fresh) } }
    }
}
