/*
 * Wraps one BaseResult as the content of a lazy-list item and passes it unchanged to TruncatedNote
 * each time the item composes; the scope is not used.
 */
package br.com.ralvaza

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Mostra o resultado da base como nota truncada dentro da lista do calendário.
internal class BaseCalendarTruncatedNote(private val result: BaseResult) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        TruncatedNote(result)
    }
}
