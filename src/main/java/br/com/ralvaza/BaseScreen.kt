/*
 * A base (.lnq): the core runs the chosen view over the vault's notes (vault.baseQuery) and the
 * screen draws the result in the view's layout: table, board, gallery, list, calendar or timeline.
 * Chips switch between the base's views. Rows open their notes. In the table, an editable cell
 * opens its editor (a check box flips at once), and saveEntry writes the value back into the row's
 * note, then the view is queried again.
 */
package br.com.ralvaza

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.WeekFields
import java.util.Locale

/** Tela de uma base: a visão escolhida no layout dela. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BaseScreen(
    vault: Vault,
    relPath: String,
    onBack: () -> Unit,
    onOpenNote: (String) -> Unit,
) {
    val context = LocalContext.current
    // "" asks the core for the base's default view.
    var visao by rememberSaveable(relPath) { mutableStateOf("") }
    // recarga is only a counter: saveEntry and SaveEntryLambda receive it, and because its value
    // is a key of the LaunchedEffect below, bumping it makes the same view be queried again after
    // a write.
    val recarga = remember { mutableIntStateOf(0) }
    // resultado and erro are keyed on relPath, so opening another base drops the old result and
    // shows the loading state instead of the previous base's rows.
    var resultado by remember(relPath) { mutableStateOf<BaseResult?>(null) }
    var erro by remember(relPath) { mutableStateOf<String?>(null) }
    // Holds the cell whose editor is open, and null means no editor; the dialogs, the picker and
    // the save path all clear it.
    val editando = remember { mutableStateOf<CellTarget?>(null) }

    // The query restarts when the base, the chosen view or the reload counter changes, and a
    // restart cancels a query still running for the old keys.
    LaunchedEffect(relPath, visao, recarga.intValue) {
        // On failure only erro changes, so the last good resultado stays; a failed reload still
        // shows the old rows with the error text above them.
        runCatching { vault.baseQuery(relPath, visao) }
            .onSuccess { resultado = it; erro = null }
            .onFailure { erro = it.message ?: it.toString() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        DisplayName.of(relPath.substringAfterLast('/')).name,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = { BackAction(onBack) },
            )
        },
    ) { pad ->
        val r = resultado
        // Both states are copied into locals so the when below can smart-cast them, which
        // delegated state properties do not allow.
        val falha = erro
        Column(Modifier.fillMaxSize().padding(pad)) {
            // There are three cases. With no result and an error, only the error shows. With no
            // result and no error (the first load), a spinner shows. With a result, any error sits
            // above the result, which is still drawn.
            when {
                r == null && falha != null -> Text(coreErrorText(context, falha), Modifier.padding(24.dp))
                r == null -> Box(Modifier.fillMaxSize()) { LoadingScreen() }
                else -> {
                    if (falha != null) Text(coreErrorText(context, falha), Modifier.padding(24.dp))
                    // Chips appear only when there is a choice. The selected one is r.active from
                    // the core, not visao, so while visao is still "" the default view's chip
                    // shows as selected.
                    if (r.views.size > 1) {
                        Row(
                            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            r.views.forEach { v ->
                                FilterChip(
                                    selected = v.id == r.active,
                                    onClick = { visao = v.id },
                                    label = { Text(v.name.ifEmpty { v.id }) },
                                )
                            }
                        }
                    }
                    // An empty result replaces whatever layout the view has, so an empty table and
                    // an empty calendar look the same.
                    if (r.rows.isEmpty()) {
                        EmptyState(R.drawable.tb_database, stringResource(R.string.empty_base), Modifier.fillMaxSize())
                    } else {
                        // Only editable cells reach this callback. cellEditorOf decides what
                        // happens: NONE ignores the tap, CHECKBOX saves the flipped raw value at
                        // once with no dialog, and every other editor is opened through editando.
                        BaseViewContent(r, relPath, vault, onOpenNote) { cell ->
                            when (cellEditorOf(cell.column)) {
                                CellEditor.NONE -> {}
                                CellEditor.CHECKBOX ->
                                    saveEntry(cell, editando, vault, recarga, context, toggled(cell.raw))
                                else -> editando.value = cell
                            }
                        }
                    }
                }
            }
        }
    }

    // This is outside the Scaffold, so the editor draws over the whole screen; it shows while
    // editando holds a cell and goes away when editando is cleared.
    editando.value?.let { CellEditDialog(it, editando, vault, recarga, context) }
}

/** O resultado no layout da visão. */
@Composable
private fun BaseViewContent(
    r: BaseResult,
    relPath: String,
    vault: Vault,
    onOpenNote: (String) -> Unit,
    onCell: (BaseCell) -> Unit,
) {
    // Adapts onOpenNote to the layouts whose callbacks hand over the whole row rather than its
    // path.
    val abre: (BaseRow) -> Unit = { onOpenNote(it.path) }
    // baseFormOf maps the core's layout name to one of the six forms, and each branch draws one of
    // them.
    when (baseFormOf(r.layout)) {
        BaseForm.TABLE -> BaseTable(r, Modifier.fillMaxSize(), r.rows, onOpenNote = abre, onCell = onCell)

        BaseForm.BOARD -> Column(Modifier.fillMaxSize()) {
            // The truncation notice sits above the LazyRow, so it does not scroll sideways with
            // the lanes.
            if (r.truncated) TruncatedNote(r)
            // The lanes are remembered per result, so boardLanes runs again only when a new result
            // arrives, not on every recomposition.
            val raias = remember(r) { boardLanes(r.groups, r.rows) }
            LazyRow(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                content = BaseContentLambda(raias, r, onOpenNote),
            )
        }

        BaseForm.GALLERY -> {
            val linhas = r.rows
            LazyVerticalGrid(
                GridCells.Adaptive(160.dp),
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by note path, so cards keep their identity when a reload reorders
                // rows. Unlike the list branch, the gallery hands vault to BaseCardItem.
                items(
                    count = linhas.size,
                    key = BaseGalleryKeyOf({ (it as BaseRow).path }, linhas),
                    contentType = BaseGalleryContentTypeOf(BaseGalleryNullKey, linhas),
                ) { i -> BaseCardItem(linhas[i], r, vault, onOpenNote) }
                if (r.truncated) {
                    // maxLineSpan makes the notice take a whole grid line instead of one card's
                    // cell.
                    item(key = "truncado", span = { GridItemSpan(maxLineSpan) }) { BaseGalleryTruncatedNote(r)(this) }
                }
            }
        }

        BaseForm.LIST -> LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val linhas = r.rows
            // Row paths are the item keys, so each path must be unique within a result, since
            // Compose rejects duplicate keys in one lazy list.
            items(linhas.size, key = { linhas[it].path }) { i -> BaseCardItem(linhas[i], r, null, onOpenNote) }
            if (r.truncated) item(key = "truncado") { TruncatedNote(r) }
        }

        BaseForm.CALENDAR -> BaseCalendar(r, relPath, abre)

        BaseForm.TIMELINE -> {
            // timelineOf is remembered per result, so bar offsets and lengths are computed once
            // per query.
            val linha = remember(r) { timelineOf(r.rows) }
            // The arguments follow buildTimelineContent's order: one scroll state shared by the
            // axis and every bar so they slide together, 8 dp top padding, 16 dp bottom padding,
            // the locale for the dates, and a 6 dp gap between bars.
            val rolagem = rememberScrollState()
            // -1 means no bar is selected. Keying on r clears the selection on a new result,
            // because a bar index may then point at a different row.
            val escolhida = remember(r) { mutableIntStateOf(-1) }
            LazyColumn(
                Modifier.fillMaxSize(),
                content = TimelineContentLambda(
                    linha, r, MaterialTheme.colorScheme, rolagem, 8.dp, 16.dp,
                    Locale.getDefault(), onOpenNote, escolhida, 6.dp,
                ),
            )
        }
    }
}

/**
 * O calendário: o mês com os dias que têm notas; abaixo, as notas do dia escolhido, ou as do mês
 * inteiro, dia a dia, e por fim as linhas sem data.
 */
@Composable
private fun BaseCalendar(r: BaseResult, relPath: String, abre: (BaseRow) -> Unit) {
    // The day-to-rows map feeds both the month grid and the per-day lists below.
    val porDia = remember(r) { notesByDay(r.rows) }
    val hoje = LocalDate.now()
    // The month is kept as YearMonth text so rememberSaveable can store it, and it is parsed back
    // on every recomposition. Keying on relPath gives each base its own saved month.
    val mesIso = rememberSaveable(relPath) { mutableStateOf(initialMonth(porDia.keys, hoje).toString()) }
    // "" means no day is chosen, so the whole month is listed day by day.
    val diaIso = rememberSaveable(relPath) { mutableStateOf("") }
    val mes = YearMonth.parse(mesIso.value)
    val local = Locale.getDefault()
    // The grid's week start comes from the locale; for example it is Sunday for Locale.US and
    // Monday for Locale.FRANCE.
    val primeiroDia = remember(local) { WeekFields.of(local).firstDayOfWeek }
    val cs = MaterialTheme.colorScheme
    // A saved day that no longer parses becomes null, the same as no choice, instead of throwing.
    val escolhido = diaIso.value.takeIf { it.isNotEmpty() }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    // A chosen day is listed alone, even with no notes, and then shows only its title. Otherwise
    // the listed days are those of the shown month that have notes, ascending; notes on the 17th
    // and the 3rd list the 3rd first.
    val dias = if (escolhido != null) listOf(escolhido)
    else porDia.keys.filter { YearMonth.from(it) == mes }.sorted()
    // Rows whose date parseDay cannot read are gathered once per result and listed after the dated
    // days.
    val semData = remember(r) { r.rows.filter { parseDay(it.date) == null } }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        item(key = "mes") { BaseCalendarMonthItem(porDia, r, mes, primeiroDia, local, mesIso, cs, hoje, diaIso) }
        for (d in dias) {
            val linhas = porDia[d].orEmpty()
            item(key = "dia:$d") { BaseCalendarDateTitle(d, local) }
            // The key carries the day as well as the path, so a note listed under two days would
            // still get two distinct keys.
            items(
                count = linhas.size,
                key = BaseCalendarNestedKeyOf({ "d:$d:" + (it as BaseRow).path }, linhas),
                contentType = BaseCalendarNestedContentTypeOf(BaseCalendarNestedNullKey, linhas),
            ) { i -> BaseCalendarNestedDatedRowItem(linhas, abre)(this, i) }
        }
        if (semData.isNotEmpty()) {
            item(key = "sem-data") { BaseCalendarNoDateHeader(semData)(this) }
            items(
                count = semData.size,
                key = BaseCalendarKeyOf({ "s:" + (it as BaseRow).path }, semData),
                contentType = BaseCalendarContentTypeOf(BaseCalendarNullKey, semData),
            ) { i -> BaseCalendarDatedRowItem(semData, abre)(this, i) }
        }
        if (r.truncated) item(key = "truncado") { BaseCalendarTruncatedNote(r)(this) }
    }
}

/** O editor da célula aberta, pelo tipo dela: opções, data ou texto livre. */
@Composable
private fun CellEditDialog(
    alvo: CellTarget,
    editando: MutableState<CellTarget?>,
    vault: Vault,
    recarga: MutableIntState,
    context: Context,
) {
    // The saver is rebuilt for each new target and serves all three editors, so every save goes
    // through the same path.
    val salva = remember(alvo) { SaveEntryLambda(alvo, editando, vault, recarga, context) }
    val titulo = alvo.column.label.ifEmpty { stringResource(R.string.base_edit_cell) }
    when (cellEditorOf(alvo.column)) {
        // DatePickerDialog is a platform dialog, not a composable, so it is shown from an effect
        // keyed on the target. DatePickerDisposer(dialog) supplies the onDispose that runs when
        // the target changes or the editor leaves composition.
        CellEditor.DATE -> DisposableEffect(alvo) {
            // A raw value parseDay cannot read opens the picker on today.
            val inicial = parseDay(alvo.raw) ?: LocalDate.now()
            // For example, choosing 5 March delivers m = 2, so the value saved is LocalDate.of(y,
            // 3, 5). dateValue also receives the cell's old raw text.
            val dialog = DatePickerDialog(context, { _, y, m, d ->
                // DatePickerDialog months are zero-based.
                salva(dateValue(alvo.raw, LocalDate.of(y, m + 1, d)))
            }, inicial.year, inicial.monthValue - 1, inicial.dayOfMonth)
            // Every way the picker closes clears editando, which ends this effect.
            dialog.setOnDismissListener { editando.value = null }
            dialog.show()
            DatePickerDisposer(dialog)
        }

        // Choosing an option is the only way to save; there is no confirm button, only Cancel.
        CellEditor.SELECT -> AlertDialog(
            onDismissRequest = { editando.value = null },
            title = { Text(titulo) },
            text = {
                // The empty option clears the cell.
                val opcoes = listOf("") + alvo.column.options
                val linha = CellEditItemContent(opcoes, salva, alvo, alvo.column)
                LazyColumn { items(opcoes.size) { i -> linha(this, i) } }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { editando.value = null }) { Text(stringResource(R.string.cancel)) } },
        )

        CellEditor.TEXT -> {
            // The text starts from the cell's raw value, and keying on alvo makes another cell
            // start fresh rather than keep this text.
            var texto by remember(alvo) { mutableStateOf(alvo.raw) }
            AlertDialog(
                onDismissRequest = { editando.value = null },
                title = { Text(titulo) },
                text = { OutlinedTextField(value = texto, onValueChange = { texto = it }, singleLine = true) },
                confirmButton = { TextButton(onClick = { salva(texto.trim()) }) { Text(stringResource(R.string.save)) } },
                dismissButton = {
                    Row {
                        // Clear saves "" directly, without reading or trimming the field, while
                        // Save writes the trimmed text.
                        TextButton(onClick = { salva("") }) { Text(stringResource(R.string.base_clear)) }
                        TextButton(onClick = { editando.value = null }) { Text(stringResource(R.string.cancel)) }
                    }
                },
            )
        }

        else -> {}
    }
}
