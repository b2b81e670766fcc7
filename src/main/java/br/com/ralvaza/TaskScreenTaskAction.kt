/*
 * Runs a named action on the whole task from the task screen, in the session scope so it finishes
 * even if the screen closes. "arquivar" archives the task. On success the card state is emptied
 * (the task has left the board) and feitoEm records the time, which tells the screen to leave; on
 * failure erro holds the core's message.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState

internal fun taskScreenTaskAction(
    card: TaskCard,
    name: String,
    erro: MutableState<String?>,
    feitoEm: MutableState<Long?>,
    vault: Vault,
    relBundle: String,
    guid: String,
    cardState: MutableState<TaskCard?>,
) {
    erro.value = null
    NoteSessions.launch {
        runCatching {
            // The card's id may be stale if the board changed; a fresh read gives the current one.
            val id = runCatching { vault.board(relBundle) }.getOrNull()
                ?.tasks?.firstOrNull { it.guid == guid }?.id ?: card.id
            when (name) {
                "arquivar" -> vault.archiveTask(relBundle, id)
            }
        }.onSuccess {
            cardState.value = null
            feitoEm.value = System.currentTimeMillis()
        }.onFailure { erro.value = it.message ?: it.toString() }
    }
}
