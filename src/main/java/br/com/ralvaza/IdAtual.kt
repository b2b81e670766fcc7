/*
 * The current numeric id of the task with this guid. Ids are positions the core may renumber when
 * the board changes, so the guid is the stable key: the loaded board is tried first, and when the
 * guid is not there the board is read again (and kept in the state).
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState

internal suspend fun idAtual(vault: Vault, relBundle: String, guid: String, board: MutableState<Board?>): Int? {
    board.value?.tasks?.firstOrNull { it.guid == guid }?.let { return it.id }
    val novo = runCatching { vault.board(relBundle) }.getOrNull() ?: return null
    board.value = novo
    return novo.tasks.firstOrNull { it.guid == guid }?.id
}
