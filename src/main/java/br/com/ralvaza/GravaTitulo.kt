/*
 * Saves the task title typed in the task screen. Nothing happens while the text is blank or
 * already saved. Otherwise the text is marked as saved at once and the rename is queued in
 * NoteWrites under chaveTitulo, so a later save replaces a pending one and a failure is kept there.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState

internal fun gravaTitulo(
    card: TaskCard,
    chaveTitulo: String,
    titulo: MutableState<String>,
    gravado: MutableState<String>,
    vault: Vault,
    relBundle: String,
    guid: String,
    board: MutableState<Board?>,
) {
    val novo = titulo.value.trim()
    if (novo.isEmpty() || novo == gravado.value || novo == card.title) return
    gravado.value = novo
    NoteWrites.schedule(chaveTitulo, 0) {
        val id = idAtual(vault, relBundle, guid, board) ?: return@schedule
        vault.renameTask(relBundle, id, novo)
    }
}
