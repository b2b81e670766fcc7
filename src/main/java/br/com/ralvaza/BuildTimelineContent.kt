/*
 * The content of a base shown as a timeline. A header gives the first and last day; then each
 * dated row is a bar placed by its offset and sized by its days (timelineOf), all bars sharing one
 * horizontal scroll, one day timelineDayWidth wide. Tapping a bar selects it and opens its note.
 * Rows without a date follow under their own header; a view with no dated row at all says so
 * and lists its rows. The paddings frame the list and gap separates the bars.
 */
package br.com.ralvaza

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

internal fun buildTimelineContent(
    timeline: Timeline?,
    result: BaseResult,
    colors: ColorScheme,
    scrollState: ScrollState,
    topPadding: Dp,
    bottomPadding: Dp,
    locale: Locale,
    onSelect: (String) -> Unit,
    selectedIndex: MutableIntState,
    gap: Dp,
    scope: LazyListScope,
) {
    scope.item(key = "topo") { Spacer(Modifier.height(topPadding)) }
    if (timeline == null) {
        // No row has a date: the notice, then every row as an undated one.
        val linhas = result.rows
        scope.item(key = "sem-datas") { NoDatedNotes(result) }
        scope.items(linhas.size, key = { "sem-data:" + linhas[it].path }) { j ->
            DatedRow(linhas[j]) { onSelect(it.path) }
        }
    } else {
        val dia = timelineDayWidth(timeline.days).dp
        val formato = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
        scope.item(key = "eixo") {
            Row(Modifier.fillMaxWidth().horizontalScroll(scrollState).padding(horizontal = 8.dp)) {
                Box(Modifier.width(dia * timeline.days)) {
                    Text(
                        timeline.start.format(formato) + " – " + timeline.start.plusDays(timeline.days - 1L).format(formato),
                        style = MaterialTheme.typography.labelMedium,
                        color = colors.onSurfaceVariant,
                        softWrap = false,
                    )
                }
            }
        }
        timeline.bars.forEachIndexed { i, barra ->
            scope.item(key = "barra:$i") {
                val escolhida = selectedIndex.intValue == i
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(scrollState)
                        .padding(horizontal = 8.dp, vertical = gap / 2),
                ) {
                    Spacer(Modifier.width(dia * barra.offset))
                    Box(
                        Modifier
                            .widthIn(min = dia * barra.days)
                            .background(
                                if (escolhida) colors.primary else colors.primaryContainer,
                                RoundedCornerShape(4.dp),
                            )
                            .clickable {
                                selectedIndex.intValue = i
                                onSelect(barra.row.path)
                            }
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                    ) {
                        Text(
                            barra.row.title.ifEmpty { DisplayName.of(barra.row.path.substringAfterLast('/')).name },
                            color = if (escolhida) colors.onPrimary else colors.onPrimaryContainer,
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Clip,
                        )
                    }
                }
            }
        }
        if (timeline.undated.isNotEmpty()) {
            val semData = timeline.undated
            scope.item(key = "cab-sem-data") { BaseCalendarNoDateHeader(semData)(this) }
            scope.items(semData.size, key = { "sem-data:" + semData[it].path }) { j ->
                DatedRow(semData[j]) { onSelect(it.path) }
            }
        }
    }
    if (result.truncated) scope.item(key = "truncado") { TruncatedNote(result) }
    scope.item(key = "fim") { Spacer(Modifier.height(bottomPadding)) }
}
