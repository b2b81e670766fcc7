/*
 * Draws one calendar month as a lazy list item: a title row with month navigation, a row of
 * weekday names, and one row per week of day cells. The composable changes nothing directly;
 * navigation and selection only write ISO text into the two MutableState holders, mesIso in
 * YearMonth form (yyyy-MM) and diaIso in LocalDate form (yyyy-MM-dd), and the owner of those
 * states must turn them back into the `mes` and selection passed here. From porDia only the keys
 * and the emptiness are read. The header and the week rows both start from primeiroDia, so each
 * column lines up with its weekday name.
 */
package br.com.ralvaza

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

// Item do mês: cabeçalho, dias da semana e grade de dias
@Composable
internal fun LazyItemScope.BaseCalendarMonthItem(
    porDia: Map<LocalDate, List<BaseRow>>,
    r: BaseResult,
    mes: YearMonth,
    primeiroDia: DayOfWeek,
    local: Locale,
    mesIso: MutableState<String>,
    cs: ColorScheme,
    hoje: LocalDate,
    diaIso: MutableState<String>
) {
    // Cabeçalho: Mês/Ano (título) | Hoje | mês anterior | mês seguinte
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // "LLLL" asks for the standalone month name. Some locales give it in lowercase, so the
        // first character is title-cased with the same locale, turning "março" into "Março".
        val tituloMes = mes.format(DateTimeFormatter.ofPattern("LLLL yyyy", local)).let {
            it.replaceFirstChar { c -> c.titlecase(local) }
        }
        // weight(1f) gives the title all the width left in the row, which pushes the three buttons
        // to the right edge.
        Text(
            text = tituloMes,
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            style = MaterialTheme.typography.titleMedium
        )
        // Uses the system clock rather than the `hoje` parameter. It only moves the shown month
        // and leaves the selected day as it is.
        IconAction(
            R.drawable.tb_calendar_event,
            stringResource(R.string.today),
            onClick = { mesIso.value = YearMonth.now().toString() }
        ) // Ir para o ano-mes de hoje
        // minusMonths rolls across the year, so January goes to December of the previous year. The
        // toString result is in yyyy-MM form.
        IconAction(
            R.drawable.tb_chevron_left,
            stringResource(R.string.calendar_prev_month),
            onClick = { mesIso.value = mes.minusMonths(1).toString() }) // Mês anterior
        // plusMonths rolls forward in the same way, so December goes to January of the next year.
        IconAction(
            R.drawable.tb_chevron_right,
            stringResource(R.string.calendar_next_month),
            onClick = { mesIso.value = mes.plusMonths(1).toString() }) // Próximo mês
    }

    // Aviso quando nenhuma nota tem data
    if (porDia.isEmpty()) NoDatedNotes(r)

    // Linha com os dias da semana
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Nomes dos dias da semana
        CalendarGrid.weekdays(primeiroDia).forEach { dia ->
            Text(
                text = dia.getDisplayName(TextStyle.SHORT, local),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium,
                color = cs.onSurfaceVariant
            )
        }
    }

    // Itens das semanas
    CalendarGrid.weeks(mes, primeiroDia).forEach { semana ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A null marks a padding slot before day 1 or after the last day. It is drawn as a
            // fixed-height spacer with the same weight as a day cell, so partial weeks keep the
            // columns aligned.
            semana.forEach { numDiaDoMes ->
                if (numDiaDoMes == null) {
                    // Posição vazia fora do mês
                    Spacer(
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp)
                    )
                } else {
                    // atDay throws if the number is outside the month, so the values from
                    // CalendarGrid.weeks must be valid day numbers for `mes`.
                    val dataCalendario = mes.atDay(numDiaDoMes)
                    // Selection is matched as text, so diaIso must hold exactly LocalDate.toString
                    // output; the empty string matches no day. Clicking the selected day clears it
                    // back to empty, which makes the cell a toggle.
                    val isSelecionado = dataCalendario.toString() == diaIso.value
                    // The value comes from the caller instead of LocalDate.now(), so the highlight
                    // follows whatever date the caller supplies.
                    val isHoje = dataCalendario == hoje
                    // Only the presence of the key counts, so a date mapped to an empty list is
                    // still marked as having notes.
                    val possuiNotas = porDia.containsKey(dataCalendario)

                    // Célula do grid
                    DayCell(
                        dia = numDiaDoMes,
                        ehHoje = isHoje,
                        comNota = possuiNotas,
                        modifier = Modifier
                            .weight(1f)
                            .then(
                                if (isSelecionado) Modifier.background(
                                    cs.secondaryContainer,
                                    RoundedCornerShape(8.dp)
                                ) else Modifier
                            ),
                        onClick = {
                            diaIso.value =
                                if (isSelecionado) "" else dataCalendario.toString()
                        }
                    )
                }
            }
        }
    }
}
