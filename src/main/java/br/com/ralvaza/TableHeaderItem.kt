/*
 * Lazy list item that draws the table's column names as a header row through TableRow.
 */
package br.com.ralvaza

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Cabecalho da tabela. */
private class TableHeaderItem(private val table: DelimitedTable) {
    @Composable
    operator fun LazyItemScope.invoke() {
        TableRow(table.columns, header = true)
    }
}
