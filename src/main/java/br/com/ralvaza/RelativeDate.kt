/*
 * Classifies a timestamp against now in the given zone. The elapsed milliseconds are checked
 * first, then calendar days, and anything else falls back to an absolute date.
 */
package br.com.ralvaza

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Relative dates: short relative forms for the recent, the weekday within the last week,
 * and an absolute date beyond that.
 */
object RelativeDate {

    /**
     * Which kind of date to show; the wording is left to the caller.
     */
    sealed interface Rel
    data object JustNow : Rel
    data class Minutes(val n: Int) : Rel
    data class Hours(val n: Int) : Rel
    data object Yesterday : Rel
    data class Weekday(val day: DayOfWeek) : Rel
    data class Day(val date: LocalDate, val sameYear: Boolean) : Rel
    data object Unknown : Rel

    fun of(thenMs: Long, nowMs: Long, zone: ZoneId): Rel {
        // Zero or negative timestamps count as unset.
        if (thenMs <= 0L) return Unknown
        val elapsed = nowMs - thenMs
        // The near future (clock moved) and recency under a minute are both shown as just now.
        if (elapsed in -60_000..59_999) return JustNow
        val then = Instant.ofEpochMilli(thenMs).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        return when {
            // Here elapsed is at least one minute; 150,000 ms gives Minutes(2).
            elapsed > 0 && elapsed < 60 * 60_000L -> Minutes((elapsed / 60_000L).toInt())
            // Over an hour but still today; 7,500,000 ms gives Hours(2).
            elapsed > 0 && then == today -> Hours((elapsed / 3_600_000L).toInt())
            // A time more than a minute ahead matches none of these branches and ends as Day.
            then == today.minusDays(1) -> Yesterday
            // Covers two to six days back. A date seven or more days back becomes Day, with
            // sameYear true when the years match.
            then.isBefore(today) && then.isAfter(today.minusDays(7)) -> Weekday(then.dayOfWeek)
            else -> Day(then, then.year == today.year)
        }
    }
}
