/*
 * One row of the base table: the title cell, which opens the row's note, then the value cells,
 * which scroll sideways with the header through the shared rolagem. A cell shows its text, its
 * option pills or a check box, by the column's kind. An editable cell passes itself to onCell
 * when tapped; read-only cells take no taps.
 */
package br.com.ralvaza

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun BaseTableRow(
    row: BaseRow,
    r: BaseResult,
    colunas: List<Int>,
    larguras: List<Int>,
    rolagem: ScrollState,
    onOpenNote: (BaseRow) -> Unit,
    onCell: (BaseCell) -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = row.title.ifEmpty { DisplayName.of(row.path.substringAfterLast('/')).name },
            modifier = (if (colunas.isEmpty()) Modifier.weight(1f) else Modifier.width(140.dp))
                .clickable { onOpenNote(row) }
                .padding(horizontal = 12.dp),
            color = MaterialTheme.colorScheme.primary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (colunas.isNotEmpty()) {
            Row(Modifier.weight(1f).horizontalScroll(rolagem), verticalAlignment = Alignment.CenterVertically) {
                for ((posicao, index) in colunas.withIndex()) {
                    val c = r.columns[index]
                    val raw = row.cells.getOrElse(index) { "" }
                    val editavel = cellEditorOf(c) != CellEditor.NONE
                    Box(
                        Modifier
                            .width(cellWidth(larguras[posicao]))
                            .then(if (editavel) Modifier.clickable { onCell(CellTarget(row, c, raw)) } else Modifier)
                            .padding(end = 12.dp),
                    ) {
                        BaseCellValue(c, raw)
                    }
                }
            }
        }
    }
}

/** O valor de uma célula como se mostra: caixa de seleção, pílulas ou texto. */
@Composable
private fun BaseCellValue(c: BaseColumn, raw: String) {
    val pilulas = pillValues(c, raw)
    when {
        c.kind == "checkbox" -> Text(if (isChecked(raw)) "☑" else "☐", style = MaterialTheme.typography.bodyMedium)
        pilulas.isNotEmpty() -> Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            pilulas.forEach { Pill(cellText(c, it), c.tones[it]) }
        }
        else -> Text(
            cellText(c, raw),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
