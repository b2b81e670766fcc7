/*
 * Draws a month calendar and the buttons for the previous and next daily notes with Jetpack
 * Compose. CalendarScreen keeps the shown month as text and loads the days that have notes from
 * the vault whenever the month or refreshKey changes. It lays out weekday headers and week rows,
 * and DayCell draws each day. Tapping a marked day calls onOpenDay with true right away, while
 * tapping an unmarked day first opens a confirmation dialog, and only confirming calls onOpenDay
 * with false. DailyNavigation turns a DailyNeighbors pair into up to two buttons labelled with
 * short localized dates.
 */
package br.com.ralvaza

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * One height shared by day cells and blank spacers, so padded and real cells line up in every row.
 */
private val CELL_HEIGHT = 56.dp

/**
 * Guia mensal: grade de 7 colunas começando no primeiro dia da semana do locale.
 * Dia com nota abre a nota; dia sem nota pergunta antes de criar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarScreen(vault: Vault, refreshKey: Int, onBack: () -> Unit, onOpenDay: (LocalDate, Boolean) -> Unit) {
    // Holds YearMonth.toString() text because rememberSaveable can store a String without a custom
    // saver, so the month survives recreation.
    var mesIso by rememberSaveable { mutableStateOf(YearMonth.now().toString()) }
    // Parsed again only when the text changes, and every writer of mesIso uses YearMonth.toString,
    // so the parse gets back the same YearMonth.
    val mes = remember(mesIso) { YearMonth.parse(mesIso) }
    // Day-of-month numbers in mes that have a note. It is not saved, so after recreation it is
    // empty until the effect reloads it.
    var comNota by remember { mutableStateOf(emptySet<Int>()) }
    // Keyed on refreshKey as well, so a caller can bump it to reload markers for the same month.
    // It runs after composition, so the grid first draws with the previous set.
    LaunchedEffect(mesIso, refreshKey) {
        // Falha na leitura do mês vira grade sem marcadores.
        comNota = runCatching { vault.dailyMonth(mes) }.getOrDefault(emptySet())
    }
    val locale = Locale.getDefault()
    // This value drives both the header order and how days are split into weeks, so the two always
    // agree.
    val primeiroDia = remember(locale) { WeekFields.of(locale).firstDayOfWeek }
    // Not remembered, so it is read again on every recomposition.
    val today = LocalDate.now()
    // Day waiting for confirmation, and null means no dialog. Every dialog button and dismissal
    // sets it back to null, so the dialog closes before any navigation.
    var oferta by remember { mutableStateOf<LocalDate?>(null) }
    oferta?.let { dia ->
        val rotuloDia = remember(dia, locale) { dia.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale)) }
        AlertDialog(
            onDismissRequest = { oferta = null },
            confirmButton = {
                TextButton(onClick = { oferta = null; onOpenDay(dia, false) }) { Text(stringResource(R.string.calendar_create)) }
            },
            dismissButton = { TextButton(onClick = { oferta = null }) { Text(stringResource(R.string.discard)) } },
            text = { Text(stringResource(R.string.calendar_create_note, rotuloDia)) },
        )
    }
    // LLLL is the standalone month name. The first letter is upper-cased with the locale's rules
    // because some locales return month names in lowercase.
    val titulo = remember(mesIso, locale) {
        mes.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale)).replaceFirstChar { it.titlecase(locale) }
    }
    // The arrow and today actions only replace mesIso, which re-keys mes, titulo and the loading
    // effect.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(titulo) },
                navigationIcon = { TopbarIconButton(R.drawable.tb_chevron_left, R.string.calendar_back, onBack) },
                actions = {
                    TextButton(onClick = { mesIso = mes.minusMonths(1).toString() }) { Text("‹") }
                    TextButton(onClick = { mesIso = YearMonth.now().toString() }) { Text(stringResource(R.string.calendar_today)) }
                    TextButton(onClick = { mesIso = mes.plusMonths(1).toString() }) { Text("›") }
                },
            )
        },
    ) { pad ->
        Column(modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 8.dp).verticalScroll(rememberScrollState())) {
            // Each label has weight 1f like the day cells, so the headers sit over their columns.
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                CalendarGrid.weekdays(primeiroDia).forEach { d ->
                    Text(
                        text = d.getDisplayName(TextStyle.SHORT, locale),
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Entries that are null pad the days before the first and after the last day of the
            // month, and are drawn as blank spacers.
            CalendarGrid.weeks(mes, primeiroDia).forEach { semana ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    semana.forEach { dia ->
                        if (dia == null) {
                            Spacer(Modifier.weight(1f).height(CELL_HEIGHT))
                        } else {
                            // dia is a day of mes, so atDay builds the full date used for the
                            // today check and the callbacks.
                            val data = mes.atDay(dia)
                            DayCell(dia, data == today, dia in comNota, Modifier.weight(1f)) {
                                if (dia in comNota) onOpenDay(data, true) else oferta = data
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Célula: número do dia, destaque de hoje e marcador de nota. */
@Composable
fun DayCell(dia: Int, ehHoje: Boolean, comNota: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val cores = MaterialTheme.colorScheme
    val anotacao = stringResource(R.string.calendar_has_note)
    Column(
        modifier = modifier.height(CELL_HEIGHT).clickable(onClick = onClick).semantics {
            // Set only for marked days, so screen readers announce the note next to the day
            // number.
            if (comNota) stateDescription = anotacao
        },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A fixed 32dp box keeps the number centred in the same place whether or not today's
        // circle is drawn.
        Box(
            modifier = Modifier.size(32.dp).then(if (ehHoje) Modifier.background(cores.primaryContainer, CircleShape) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = dia.toString(), color = if (ehHoje) cores.onPrimaryContainer else cores.onSurface)
        }
        Spacer(Modifier.height(2.dp))
        // The 5dp box is always laid out, even without a note, so every cell keeps the same height
        // and the numbers stay aligned.
        Box(
            modifier = Modifier.size(5.dp).then(if (comNota) Modifier.background(cores.primary, CircleShape) else Modifier),
        )
    }
}

/**
 * Botões de nota diária anterior/seguinte. Sem anterior, um espaçador mantém o
 * botão seguinte à direita; sem seguinte, nada é mostrado.
 */
@Composable
fun DailyNavigation(neighbors: DailyNeighbors, onOpen: (String) -> Unit) {
    val locale = Locale.getDefault()
    val formato = remember(locale) { DateTimeFormatter.ofPattern("d MMM", locale) }
    // Falls back to the raw string when dateOf returns null, so a neighbour is never shown without
    // a label.
    fun rotulo(data: String): String = DailyNeighbors.dateOf(data)?.format(formato) ?: data
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // An empty string stands for no neighbour. Under SpaceBetween the 1dp spacer takes the
        // start slot.
        if (neighbors.prev.isEmpty()) {
            Spacer(Modifier.size(1.dp))
        } else {
            TextButton(onClick = { onOpen(neighbors.prev) }) {
                IconLabel(R.drawable.tb_chevron_left, stringResource(R.string.daily_prev), rotulo(neighbors.prev), leading = true)
            }
        }
        if (neighbors.next.isNotEmpty()) {
            TextButton(onClick = { onOpen(neighbors.next) }) {
                IconLabel(R.drawable.tb_chevron_right, stringResource(R.string.daily_next), rotulo(neighbors.next), leading = false)
            }
        }
    }
}

/** Ícone e rótulo; o ícone vem antes ou depois do texto conforme `leading`. */
@Composable
private fun IconLabel(iconRes: Int, iconDescription: String, label: String, leading: Boolean) {
    // Built once as a lambda so the same icon can be placed before or after the text.
    val icon: @Composable () -> Unit = {
        Icon(painter = painterResource(iconRes), contentDescription = iconDescription, modifier = Modifier.size(18.dp))
    }
    // These calls emit into the TextButton's row content, so the icon and text lay out side by
    // side.
    if (leading) icon()
    Text(text = label, modifier = Modifier.padding(horizontal = 4.dp))
    if (!leading) icon()
}
