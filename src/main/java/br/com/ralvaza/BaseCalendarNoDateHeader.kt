/*
 * Supplies the content of one lazy-list item as a class, so the list of undated rows is held as a
 * field and only its size is read when the item composes.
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

// Cabeçalho do bloco sem data no calendário: o rótulo seguido do número de linhas sem data.
internal class BaseCalendarNoDateHeader(private val semData: List<BaseRow>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // With three rows the text is the label followed by " (3)"; an empty list gives " (0)".
        Text(
            stringResource(R.string.base_no_date) + " (" + semData.size + ")",
            modifier = Modifier.padding(start = 8.dp, top = 16.dp, end = 0.dp, bottom = 4.dp),
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
