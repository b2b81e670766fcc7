/*
 * One row of a base as a card, for the board lanes, the gallery and the list: the cover when a
 * vault is given and the row has one, the title, and the "Field: value" lines of the card fields
 * (the view's card columns, or all columns when the view names none). A tap opens the row's note.
 */
package br.com.ralvaza

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun BaseCardItem(row: BaseRow, result: BaseResult, vault: Vault?, onOpenNote: (String) -> Unit) {
    val linhas = if (result.cardColumns.isNotEmpty()) cardLines(result.cardColumns, row.card)
    else cardLines(result.columns, row.cells)
    OutlinedCard(Modifier.fillMaxWidth().clickable { onOpenNote(row.path) }) {
        if (vault != null) BaseGalleryCover(vault, row)()
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                row.title.ifEmpty { DisplayName.of(row.path.substringAfterLast('/')).name },
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            linhas.forEach {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
