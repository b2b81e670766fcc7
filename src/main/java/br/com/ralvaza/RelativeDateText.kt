/*
 * Words a timestamp for a list row, from the kind of date RelativeDate picks.
 */
package br.com.ralvaza

import android.content.Context
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

/** "Just now", "5 min ago", "2 h ago", "Yesterday", the weekday or the date; "" when unknown. */
fun relativeDateText(ctx: Context, thenMs: Long): String {
    val locale = Locale.getDefault()
    return when (val r = RelativeDate.of(thenMs, System.currentTimeMillis(), ZoneId.systemDefault())) {
        RelativeDate.JustNow -> ctx.getString(R.string.date_just_now)
        is RelativeDate.Minutes -> ctx.getString(R.string.date_minutes_ago, r.n)
        is RelativeDate.Hours -> ctx.getString(R.string.date_hours_ago, r.n)
        RelativeDate.Yesterday -> ctx.getString(R.string.date_yesterday)
        is RelativeDate.Weekday -> r.day.getDisplayName(TextStyle.FULL, locale)
        // In the same year the year is left out.
        is RelativeDate.Day ->
            if (r.sameYear) r.date.format(DateTimeFormatter.ofPattern("d MMM", locale))
            else r.date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale))
        RelativeDate.Unknown -> ""
    }
}
