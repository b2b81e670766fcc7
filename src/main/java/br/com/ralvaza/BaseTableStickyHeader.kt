/*
 * Renders a BaseResult as a vertically scrolling table whose header stays pinned: a title column,
 * then value columns that scroll sideways. Rows are split into groups, either the lanes a grouping
 * supplies or ones computed from the rows, and when there is a group field each group shows a
 * label row with its count; then comes one BaseTableRow per row. One scroll state is shared by the header and every row, so
 * all value columns move together. When the result overflowed, a final item shows a note.
 */
package br.com.ralvaza

import android.annotation.SuppressLint
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The BoxWithConstraints scope is never read in the body, which is what this suppression covers.
 */
@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun BaseTable(
    r: BaseResult,
    modifier: Modifier = Modifier,
    rows: List<BaseRow>,
    grouping: BaseGrouping? = null,
    onOpenNote: (BaseRow) -> Unit = {},
    onCell: (BaseCell) -> Unit = {},
) {
    val vazio = ralvazaString(R.string.ralvaza_empty)
    val tituloRotulo = ralvazaString(R.string.ralvaza_title)
    val groupField = grouping?.field ?: r.groupField
    // Keyed on rows, grouping and r, so groups are only rebuilt when one of them changes; a
    // grouping's lanes take priority, and groupRows runs only when grouping or its lanes are null.
    val grupos = remember(rows, grouping, r) {
        grouping?.lanes ?: groupRows(rows, groupField)
    }
    // Indices into r.columns, in display order (the title has its own column), and their widths
    // in characters: the longest value shown, or the label if longer.
    val colunas = tableColumns(r.columns)
    // larguras is indexed by position in colunas, which differs from the column index once the
    // title column is left out.
    val larguras = colunas.map { i ->
        val c = r.columns[i]
        tableColumnChars(c.label, rows.map { cellText(c, it.cells.getOrElse(i) { "" }) })
    }

    // Shared by the header and every row so the value columns scroll together.
    val rolagem = rememberScrollState()

    BoxWithConstraints(modifier = modifier) {
        @OptIn(ExperimentalFoundationApi::class) LazyColumn {
            // stickyHeader keeps this Row and its divider pinned at the top while group labels and
            // rows scroll beneath it, and it needs the experimental opt-in above.
            stickyHeader {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = tituloRotulo,
                        modifier = if (colunas.isEmpty()) {
                            Modifier.weight(1f).padding(horizontal = 12.dp)
                        } else {
                            Modifier.width(140.dp).padding(horizontal = 12.dp)
                        },
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (colunas.isNotEmpty()) {
                        Row(
                            modifier = Modifier.weight(1f).horizontalScroll(rolagem),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // posicao selects the width from larguras, while index selects the
                            // column from r.columns.
                            for ((posicao, index) in colunas.withIndex()) {
                                val column = r.columns[index]
                                Text(
                                    text = column.label,
                                    modifier = Modifier
                                        .width(cellWidth(larguras[posicao]))
                                        .padding(end = 12.dp),
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
                HorizontalDivider()
            }

            for (g in grupos) {
                // Without a group field every row sits in one group, and no label is drawn.
                if (groupField.isNotEmpty()) item {
                    // A group with an empty value shows the localized empty label instead.
                    val rotuloGrupo = g.value.ifEmpty { vazio }
                    val coluna = r.columns.find { it.field == groupField }
                    // Prefers the matching column's cell text for the value, falling back when no
                    // column matches or that text is empty; e.g. an empty value with 3 rows and no
                    // match reads as the empty label followed by " (3)".
                    val rotuloLegivel = coluna?.let { cellText(it, g.value) }?.ifEmpty { null } ?: rotuloGrupo
                    val rotulo = "$rotuloLegivel (${g.rows.size})"
                    Text(
                        text = rotulo,
                        modifier = Modifier.fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                // Each row receives the same column list, widths and scroll state as the header,
                // so its cells line up and scroll with it.
                items(g.rows) { row ->
                    BaseTableRow(row, r, colunas, larguras, rolagem, onOpenNote, onCell)
                    HorizontalDivider()
                }
            }
            // Added once, after all groups.
            if (r.truncated) {
                item {
                    TruncatedNote(r)
                }
            }
        }
    }
}
