/*
 * One row of a calendar or timeline view as a list line: its title, and under it its date, or its
 * start and end dates. A tap opens the row's note.
 */
package br.com.ralvaza

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun DatedRow(row: BaseRow, onOpenNote: (BaseRow) -> Unit) {
    val titulo = row.title.ifEmpty { DisplayName.of(row.path.substringAfterLast('/')).name }
    val datas = listOf(row.date, row.end).filter { it.isNotBlank() }.joinToString(" – ")
    ListItem(
        headlineContent = { Text(titulo, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.clickable { onOpenNote(row) },
        supportingContent = if (datas.isEmpty()) null else { { Text(datas) } },
    )
}
