/*
 * Deletes a task once its note's pending writes finish, and goes back only if the screen is still
 * open.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Espera as gravações pendentes da nota, apaga a tarefa e volta, se a tela ainda está aberta.
 */
suspend fun removeTaskWhenWritten(
    chaveTitulo: String,
    naTela: AtomicBoolean,
    onBack: () -> Unit,
    vault: Vault,
    relBundle: String,
    guid: String,
    board: MutableState<Board?>,
    saindo: MutableState<Boolean>,
) {
    // Não apague a tarefa enquanto a última gravação da nota ainda escreve.
    NoteWrites.await(chaveTitulo)
    // Sem id atual não há tarefa a apagar.
    val id = idAtual(vault, relBundle, guid, board) ?: return
    // Set before the delete; cleared again when the delete throws, since the screen then stays open.
    saindo.value = true
    val apagou = runCatching { vault.deleteTask(relBundle, id) }.isSuccess
    if (!apagou) saindo.value = false
    // Read after the suspending calls, so a screen that has already closed is not popped.
    if (apagou && naTela.get()) onBack()
}
