/*
 * The second half of the task screen's Save: waits until the title write queued under chaveTitulo
 * is done, reads the board again, and leaves the screen if it is still open.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun leaveAfterTitleSaved(
    chaveTitulo: String,
    naTela: AtomicBoolean,
    onBack: () -> Unit,
    vault: Vault,
    relBundle: String,
    guid: String,
    board: MutableState<Board?>,
    saindo: MutableState<Boolean>,
) {
    NoteWrites.await(chaveTitulo)
    // The screen shows the saved title from the new board; a failed read keeps the old one.
    runCatching { vault.board(relBundle) }.getOrNull()?.let { board.value = it }
    saindo.value = true
    // Read after the suspending calls, so a screen that has already closed is not popped.
    if (naTela.get()) onBack()
}
