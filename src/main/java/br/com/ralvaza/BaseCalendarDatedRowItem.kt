/*
 * Turns an untyped item list into per-index lazy-list content, so one instance serves every
 * position of the list.
 */
package br.com.ralvaza

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Cada item da lista do calendário vira uma DatedRow; onOpenNote é repassado a ela.
internal class BaseCalendarDatedRowItem(private val items: List<Any?>, private val onOpenNote: (BaseRow) -> Unit) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry is assumed to be a BaseRow; any other entry, or null, throws when the item
        // composes.
        val row = items[index] as BaseRow
        DatedRow(row, onOpenNote)
    }
}
