/*
 * Draws one open-task row and a divider for a list index. The row's action launches a coroutine
 * that toggles the task in the vault and then increments a shared counter.
 */
package br.com.ralvaza

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Item de tarefa aberta: a linha seguida de um divisor. */
class TaskItemContent(
    private val items: List<NoteTodo>,
    private val hoje: String,
    private val scope: CoroutineScope,
    private val vault: Vault,
    private val onOpenNote: (String) -> Unit,
    private val marcadas: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val t = items[index]
        val act: () -> Unit = {
            scope.launch {
                runCatching {
                    vault.toggleTask(t.path, t.line - 1)
                }
                // Conta a marcação mesmo quando a alteração falha.
                marcadas.intValue += 1
            }
        }
        // The second callback opens the note at the task's path.
        TaskRow(t, hoje, act, { onOpenNote(t.path) })
        HorizontalDivider()
    }
}
