/*
 * Saves the value chosen or typed in a base cell editor: the editor closes at once, the value is
 * written into the row note's front matter through the core (vault.baseSetCell) in the session
 * scope, and the reload counter then rises so the view is queried again. A failure shows the
 * core's message.
 */
package br.com.ralvaza

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun saveEntry(
    target: CellTarget,
    valueState: MutableState<CellTarget?>,
    vault: Vault,
    countState: MutableIntState,
    context: Context,
    value: String,
) {
    valueState.value = null
    // Unchanged values are not written.
    if (value == target.raw) return
    NoteSessions.launch {
        runCatching { vault.baseSetCell(target.row.path, target.column.field, value) }
            .onFailure {
                Toast.makeText(context, coreErrorText(context, it.message ?: it.toString()), Toast.LENGTH_LONG).show()
            }
        countState.intValue++
    }
}
