/*
 * Renders the metadata items of a task card inside a FlowRow: tag pills, a priority dot with
 * label, a due-date pill coloured by urgency, a checklist progress bar with a count, an attachment
 * count and a note icon. Every input comes through the constructor and is read only by the
 * composable extension Content, which must be called from a FlowRowScope. All items share one
 * vertically centred modifier so items of different heights line up within each row. Items are
 * emitted in a fixed order, and each one is skipped when its data is absent or empty.
 */
package br.com.ralvaza

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * Holds read-only inputs for one card; hoje is the reference day for overdue and today checks, and
 * prioridades is indexed directly by card.priority, so it must have entries at indices 1 to 4, as
 * must PRIORITY_COLORS.
 */
internal class TaskCardFlowContent(
    private val etiquetas: List<BoardTag>,
    private val card: TaskCard,
    private val due: LocalDate?,
    private val concluida: Boolean,
    private val hoje: LocalDate,
    private val scheme: ColorScheme,
    private val anexos: Int,
    private val prioridades: List<Int>
) {
    @Composable
    fun FlowRowScope.Content() {
        // FlowRowScope's align centres each item vertically within the line the flow row places it
        // on.
        val itemModifier = Modifier.align(Alignment.CenterVertically)
        etiquetas.forEach { et ->
            // Tags without a parseable hex colour fall back to the theme's secondary container.
            val bg = hexColor(et.color) ?: scheme.secondaryContainer
            Pill(et.name, bg, inkOn(bg), itemModifier)
        }
        // Priorities outside 1..4, such as 0, show nothing, and the check also keeps both list
        // lookups in bounds.
        if (card.priority in 1..4) {
            Row(modifier = itemModifier, verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(legivel(PRIORITY_COLORS[card.priority]))
                )
                Text(
                    stringResource(prioridades[card.priority]),
                    modifier = Modifier.padding(start = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = scheme.onSurfaceVariant,
                )
            }
        }
        due?.let {
            // Both flags are false for a completed task, so a done card always takes the neutral
            // outlined style; for an open task due yesterday overdue is true, and for one due
            // today soon is true.
            val overdue = !concluida && it.isBefore(hoje)
            val soon = !concluida && it == hoje
            // The label reads as today even for a completed task; only the styling ignores that
            // date.
            val dueLabel = if (it == hoje) stringResource(R.string.today) else shortDate(it)
            val dueDescription = stringResource(
                if (overdue) R.string.task_overdue_on else R.string.task_due_on,
                dueLabel
            )
            // The screen reader gets the full due or overdue sentence instead of the bare short
            // label shown in the pill.
            val dueModifier = itemModifier.semantics(mergeDescendants = false) {
                contentDescription = dueDescription
            }
            when {
                overdue -> Pill(dueLabel, scheme.error, scheme.onError, dueModifier)
                soon -> {
                    // The background is one of two fixed colours chosen by isDarkSurface, and
                    // inkOn picks a text colour that contrasts with it.
                    val dueBg = Color(if (isDarkSurface()) 0xFFF59E0B else 0xFFD98B00)
                    Pill(dueLabel, dueBg, inkOn(dueBg), dueModifier)
                }
                else -> Pill(dueLabel, Color.Transparent, scheme.onSurfaceVariant, dueModifier, borderColor = scheme.outline)
            }
        }

        if (card.checklist.isNotEmpty()) {
            // The list is known to be non-empty here, so the fraction below never divides by zero.
            val feitos = card.checklist.count { it.done }
            Row(modifier = itemModifier, verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .width(40.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(scheme.surfaceVariant)
                ) {
                    // With nothing done the fill is left out entirely; with 3 of 4 done it spans
                    // 0.75 of the 40 dp track, about 30 dp, and only a full list switches to the
                    // fixed completion colour.
                    if (feitos > 0) {
                        Box(
                            Modifier
                                .fillMaxWidth(feitos.toFloat() / card.checklist.size)
                                .fillMaxHeight()
                                .background(
                                    if (feitos == card.checklist.size) Color(0xFF22C55E)
                                    else scheme.primary
                                )
                        )
                    }
                }
                Text(
                    stringResource(R.string.progress_of, feitos, card.checklist.size),
                    modifier = Modifier.padding(start = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = scheme.onSurfaceVariant,
                )
            }
        }

        if (anexos > 0) {
            val attachmentDescription = stringResource(R.string.task_files_count, anexos)
            Row(
                modifier = itemModifier.semantics(mergeDescendants = true) {
                    contentDescription = attachmentDescription
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(R.drawable.tb_paperclip),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = scheme.onSurfaceVariant,
                )
                Text(
                    anexos.toString(),
                    style = MaterialTheme.typography.labelMedium,
                    color = scheme.onSurfaceVariant,
                )
            }
        }

        // The note icon carries its own description, since no text sits beside it.
        if (card.note.isNotEmpty()) {
            Icon(
                painter = painterResource(R.drawable.tb_note),
                contentDescription = stringResource(R.string.task_has_note),
                modifier = itemModifier.size(16.dp),
                tint = scheme.onSurfaceVariant,
            )
        }
    }

}
