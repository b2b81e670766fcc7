/*
 * Builds the month view of a calendar as rows of seven cells, starting from a configurable first
 * weekday, with blank leading and trailing cells as null.
 */
package br.com.ralvaza

import java.time.DayOfWeek
import java.time.YearMonth

/** Grade do calendario: dias da semana por ordem e semanas do mes (geometria pura). */
object CalendarGrid {

    /** Os 7 dias da semana a partir do primeiro dia configurado. */
    fun weekdays(firstDay: DayOfWeek): List<DayOfWeek> =
        (0L..6L).map { firstDay.plus(it) }

    /**
     * Semanas do mes como dias do mes (1..N) com null nas celulas vagas,
     * alinhadas ao primeiro dia configurado. Sempre semanas cheias de 7 celulas.
     */
    fun weeks(month: YearMonth, firstDay: DayOfWeek): List<List<Int?>> {
        val primeiro = month.atDay(1).dayOfWeek
        // This counts the blank cells before day 1. For example, a month that starts on Wednesday
        // (3), with Monday (1) as the first day, gives (3 - 1 + 7) % 7 = 2 blanks.
        val deslocamento = (primeiro.value - firstDay.value + 7) % 7
        val celulas = MutableList<Int?>(deslocamento) { null }
        celulas += 1..month.lengthOfMonth()
        while (celulas.size % 7 != 0) celulas += null
        return celulas.chunked(7)
    }
}
