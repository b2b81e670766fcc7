/*
 * Turns a base's columns and rows into what each display form needs, all as pure functions with no
 * shared state. Cells line up with columns by index, and a column's kind chooses how its raw value
 * is shown, split into pills or edited. Date text always passes through parseDay, which turns
 * blank or malformed values into null, so the calendar and timeline skip or set aside such rows
 * instead of failing. The timeline works in whole days: timelineOf gives offsets and lengths in
 * days, and timelineDayWidth gives the width of one day.
 */
package br.com.ralvaza

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/**
 * Uma coluna `date` guarda `yyyy-MM-dd`, ou `yyyy-MM-dd HH:mm` quando o horário
 * importa; o primeiro grupo deste padrão é o horário.
 */
private val horaDoValor = Regex("^\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}(:\\d{2})?)$")

/**
 * O que o `layout` do arquivo vira. Um valor desconhecido cai em lista.
 */
fun baseFormOf(layout: String): BaseForm = when (layout) {
    "table" -> BaseForm.TABLE
    "board" -> BaseForm.BOARD
    "calendar" -> BaseForm.CALENDAR
    "timeline" -> BaseForm.TIMELINE
    "gallery" -> BaseForm.GALLERY
    else -> BaseForm.LIST
}

/**
 * Os índices das colunas que a grade desenha: todas *menos* a `title`.
 */
fun tableColumns(columns: List<BaseColumn>): List<Int> =
    columns.indices.filter { columns[it].field != "title" }

/**
 * Largura de uma coluna da grade, em caracteres: o maior valor que ela vai
 * mostrar, ou o cabeçalho se for maior, limitado a [min] e [max].
 */
fun tableColumnChars(label: String, values: List<String>, min: Int = 6, max: Int = 28): Int =
    (values.maxOfOrNull { it.length } ?: 0).coerceAtLeast(label.length).coerceIn(min, max)

/**
 * Os rótulos `Coluna: valor` de um card, sem a `title` e sem valores vazios.
 */
fun cardLines(columns: List<BaseColumn>, values: List<String>): List<String> =
    columns.mapIndexedNotNull { i, c ->
        if (c.field == "title") return@mapIndexedNotNull null
        // Values line up with columns by index, so a missing or empty value drops only that line
        // and does not shift the others.
        val item = values.getOrNull(i)?.takeIf { it.isNotEmpty() } ?: return@mapIndexedNotNull null
        "${c.label}: ${cellText(c, item)}"
    }

/**
 * As raias de um board: uma por grupo declarado, na ordem declarada, e depois
 * uma por cada grupo de linha que não está entre os declarados, na ordem em que
 * aparece. Só há raia para grupos com ao menos uma linha.
 */
fun boardLanes(groups: List<String>, rows: List<BaseRow>): List<BaseLane> {
    // The keys keep the order in which each group first appears in rows, which is the order the
    // leftover lanes use.
    val byGroup = rows.groupBy { it.group }
    val sobra = byGroup.keys.filter { it !in groups }
    // A declared group that is repeated gets one lane, and a declared group with no rows gets none
    // because the map lookup returns null.
    return (groups.distinct() + sobra).mapNotNull { g ->
        byGroup[g]?.let { BaseLane(g, it) }
    }
}

/** O texto que a célula mostra: o rótulo da opção quando há um, o valor cru se não. */
fun cellText(c: BaseColumn, raw: String): String = c.labels[raw] ?: raw

/** Um `checkbox` lê verdadeiro nestes valores. */
fun isChecked(raw: String): Boolean =
    raw.trim().lowercase() in setOf("true", "yes", "1")

/** O novo valor de um checkbox: a escrita é sempre o booleano, nunca a label. */
fun toggled(raw: String): String = if (isChecked(raw)) "false" else "true"

/**
 * As escolhas que viram pílula, ou nenhuma. Um `select` dá no máximo uma; uma
 * `list`, uma por valor separado por vírgula; os outros tipos, nenhuma.
 */
fun pillValues(c: BaseColumn, raw: String): List<String> = when (c.kind) {
    "select" -> raw.trim().takeIf { it.isNotEmpty() }?.let(::listOf).orEmpty()
    "list" -> raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    else -> emptyList()
}

/**
 * A cor de uma opção como RGB, ou nenhuma. Uma `tone` é um nome do conjunto
 * fixo ou um `#rrggbb` solto.
 */
fun toneRgb(tone: String): Int? = when (tone) {
    "gray" -> 0x8B8D98
    "blue" -> 0x0090FF
    "green" -> 0x30A46C
    "yellow" -> 0xE2A336
    "red" -> 0xE5484D
    "purple" -> 0x8E4EC6
    "orange" -> 0xF76B15
    else -> if (tone.length == 7 && tone[0] == '#') tone.substring(1).toIntOrNull(16) else null
}

/** A edição de uma célula, pelo tipo do valor guardado. */
fun cellEditorOf(c: BaseColumn): CellEditor = when {
    // Read-only is checked first, so even a checkbox or date column that is read-only gets no
    // editor.
    c.readOnly -> CellEditor.NONE
    c.kind == "checkbox" -> CellEditor.CHECKBOX
    // A select with no options falls through to free text.
    c.kind == "select" && c.options.isNotEmpty() -> CellEditor.SELECT
    c.kind == "date" -> CellEditor.DATE
    else -> CellEditor.TEXT
}

/**
 * O novo valor de uma célula `date` depois de uma escolha no calendário. O dia
 * vem do calendário; a *hora*, do valor anterior, se ele tinha uma.
 */
fun dateValue(old: String, day: LocalDate): String {
    // The captured group keeps its separator, so an old value with time " 09:30" yields the new
    // day followed by " 09:30"; an old value without a time yields only the day.
    val hora = horaDoValor.find(old.trim())?.groupValues?.get(1).orEmpty()
    return "$day$hora"
}

/**
 * O dia de um valor, ou nenhum. Um valor ruim cai aqui, não em exceção.
 */
fun parseDay(s: String): LocalDate? =
    if (s.isBlank()) null else runCatching { LocalDate.parse(s.take(10)) }.getOrNull()

/**
 * Os notes por dia. Notes sem data ficam fora do mapa.
 * Notes no mesmo dia seguem a ordem de [rows].
 */
fun notesByDay(rows: List<BaseRow>): Map<LocalDate, List<BaseRow>> =
    rows.mapNotNull { r -> parseDay(r.date)?.let { it to r } }.groupBy({ it.first }, { it.second })

/**
 * O mês que a grade abre: o de hoje, se algum dia cai nele ou se não há dias;
 * se não, o mês do dia mais próximo de hoje.
 */
fun initialMonth(days: Set<LocalDate>, today: LocalDate): YearMonth {
    // When there are no days, today's month is used, so minBy never runs on an empty set.
    val hoje = YearMonth.from(today)
    if (days.isEmpty() || days.any { YearMonth.from(it) == hoje }) return hoje
    // Distance counts in either direction, so a day 10 days back beats one 40 days ahead; on a tie
    // the first in the set's iteration order wins.
    return YearMonth.from(days.minBy { ChronoUnit.DAYS.between(today, it).let(::abs) })
}

/**
 * Monta o timeline: um `date` num dia, um `date` com `end` num intervalo do
 * início ao fim, e as linhas sem data na lista de pendentes. `null` sem nenhum
 * note datado.
 */
fun timelineOf(rows: List<BaseRow>): Timeline? {
    // Holds each row with its start and end already parsed, so later steps do not parse them
    // again.
    data class Intervalo(val row: BaseRow, val ini: LocalDate, val fim: LocalDate)

    // Rows whose date does not parse are left out here and are collected as pending below.
    val intervalos = rows.mapNotNull { r ->
        val ini = parseDay(r.date) ?: return@mapNotNull null
        // `end` anterior ao início não fecha intervalo nenhum; a barra fica num dia.
        val fim = parseDay(r.end).let { if (it == null || it.isBefore(ini)) ini else it }
        Intervalo(r, ini, fim)
    }
    // Without this check, minOf and maxOf would throw on an empty list.
    if (intervalos.isEmpty()) return null

    val inicio = intervalos.minOf { it.ini }
    val fim = intervalos.maxOf { it.fim }
    // Counts are inclusive of the start day only through the + 1 added by callers below.
    fun dias(a: LocalDate, b: LocalDate) = ChronoUnit.DAYS.between(a, b).toInt()

    // With one row on day D ending on D+2 and another on D+4, the span is 5 days, and the bars
    // start at offsets 0 and 4 with lengths 3 and 1.
    return Timeline(
        inicio,
        dias(inicio, fim) + 1,
        intervalos.sortedBy { it.ini }.map {
            TimelineBar(it.row, dias(inicio, it.ini), dias(it.ini, it.fim) + 1)
        },
        rows.filter { parseDay(it.date) == null },
    )
}

/**
 * A largura de um dia no timeline. Com [available] > 0, a escala tenta caber
 * inteira, até 64 por dia; se cada dia ficasse abaixo de 6, volta a uma escala
 * fixa entre 2 e 6, com a rolagem fazendo o resto. `0` desliga o ajuste.
 */
fun timelineDayWidth(days: Int, available: Float = 0f): Float {
    // Zero or negative day counts are treated as one day, so the division never uses zero.
    val n = days.coerceAtLeast(1)
    // Without a canvas width, 100 days give 30, which is capped at 24.
    if (available <= 0f) return (3000f / n).coerceIn(2f, 24f)
    val byCanvas = available / n        // cabe inteiro se ≥ piso
    return when {
        // With 800 available, 100 days give 8 per day; 500 days give 1.6, which falls back to 3000
        // / 500 = 6.
        byCanvas >= 6f -> byCanvas.coerceAtMost(64f)
        else -> (3000f / n).coerceIn(2f, 6f)
    }
}

/**
 * Para que lado ir quando a barra selecionada está fora da janela visível.
 * Puro e medido em dp (independe da escala): -1 esquerda (voltar), 1 direita
 * (avançar), 0 se já está visível.
 */
fun timelineBarSide(startDp: Float, endDp: Float, scrollDp: Float, windowDp: Float): Int = when {
    // A window with no width yet is treated as showing everything, so no scroll is asked for.
    windowDp <= 0f -> 0
    // With scroll 100 and window 200, a bar starting at 320 lies to the right and one ending at 90
    // lies to the left.
    startDp >= scrollDp + windowDp -> 1
    endDp <= scrollDp -> -1
    else -> 0
}
