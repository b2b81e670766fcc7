/*
 * Shows one date as a full-width heading inside a lazy list. It uses the locale's long date style,
 * so word order and month names follow `local`.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

// Título do dia (ocupa a linha completa)
@Composable
internal fun LazyItemScope.BaseCalendarDateTitle(
    dia: LocalDate,
    local: Locale
) {
    // A top padding larger than the bottom padding sets each heading apart from the previous group
    // and keeps it close to the items below it.
    Text(
        text = dia.format(
            DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(local)
        ),
        modifier = Modifier.padding(start = 8.dp, top = 16.dp, end = 0.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall
    )
}
