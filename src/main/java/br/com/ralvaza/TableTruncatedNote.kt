/*
 * Lazy list item with a small note that the table was cut short. It fills table_truncated with
 * rows.size, which is the number of rows the table holds, not how many its source had.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Nota ao final, quando a tabela ficou longa demais para abrir inteira. */
private class TableTruncatedNote(private val table: DelimitedTable) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            stringResource(R.string.table_truncated, table.rows.size),
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
