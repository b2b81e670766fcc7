/*
 * Holds a task card, a name, three state holders, the vault and two keys, so a no-argument handler
 * can later run taskScreenTaskAction with them.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState

internal class TaskScreenTaskActionLambda(
    private val card: TaskCard,
    private val name: String,
    private val firstState: MutableState<String?>,
    private val secondState: MutableState<Long?>,
    private val vault: Vault,
    private val firstKey: String,
    private val secondKey: String,
    private val cardState: MutableState<TaskCard?>,
) : () -> Unit {
    /**
     * The MutableState holders themselves are passed on, not their current values.
     */
    override fun invoke() {
        taskScreenTaskAction(
            card,
            name,
            firstState,
            secondState,
            vault,
            firstKey,
            secondKey,
            cardState,
        )
    }
}
