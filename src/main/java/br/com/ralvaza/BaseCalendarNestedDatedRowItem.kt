/*
 * Renders the entry at an index as a DatedRow and forwards onOpenNote to it unchanged.
 */
package br.com.ralvaza

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BaseCalendarNestedDatedRowItem(private val items: List<Any?>, private val onOpenNote: (BaseRow) -> Unit) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // A null entry or one that is not a BaseRow makes this cast throw.
        val row = items[index] as BaseRow
        DatedRow(row, onOpenNote)
    }
}
