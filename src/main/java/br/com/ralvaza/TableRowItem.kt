/*
 * Lazy list item that draws row number index of the table as a plain row. index must be within
 * rows.
 */
package br.com.ralvaza

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class TableRowItem(private val table: DelimitedTable) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        TableRow(table.rows[index], header = false)
    }
}
