/*
 * The detail of one board task, found by its guid: title, column, due date, priority, repeat,
 * the card's other fields (read-only), checklist and the task's note. Every field change becomes an ActionRequest, which runs in the
 * session scope against the task's current id (idAtual) and then reloads the board. The title is
 * saved through gravaTitulo a moment after typing stops, and when the screen closes. The top bar
 * (TaskTopBar) saves and leaves, or asks to delete; archiving goes through taskScreenTaskAction.
 * The note is previewed in an EmbeddedWebView that only takes the taps passed to it.
 */
package br.com.ralvaza

import android.app.DatePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import java.text.NumberFormat
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicBoolean

// Which field menu is open (expandida); -1 means none.
private const val MENU_COLUNA = 1
/**
 * The three menus share one expandida state, so each constant must differ: a DropdownMenu is
 * expanded only while expandida equals its own constant, which means opening one menu closes any
 * other.
 */
private const val MENU_PRIORIDADE = 2
private const val MENU_REPETICAO = 3

/** Tela de uma tarefa do quadro [relBundle], achada pelo [guid]. */
@Composable
fun TaskScreen(
    vault: Vault,
    relBundle: String,
    guid: String,
    style: PageStyle,
    onBack: () -> Unit,
    onOpenNote: (String) -> Unit,
    onWikiLink: (String, String) -> Unit,
    onEditNote: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on relBundle only, so moving to another task of the same board keeps the loaded board,
    // while another board starts again from null.
    val board = remember(relBundle) { mutableStateOf<Board?>(null) }
    val cartao = remember(relBundle, guid) { mutableStateOf<TaskCard?>(null) }
    // Tells "not read yet" apart from "read, but the guid is not on the board", which the when in
    // the Scaffold body needs to choose between the loading screen and the task_gone text.
    var carregado by remember(relBundle, guid) { mutableStateOf(false) }
    // Each increment reruns the load effect; onAction bumps it after every request, whether or not
    // the request succeeded.
    val recarga = remember { mutableIntStateOf(0) }
    val menu = remember { mutableStateOf(false) }
    val expandida = remember { mutableStateOf(-1) }
    // titulo is what the field shows; gravado starts as the loaded title, and both go to
    // gravaTitulo. Keying them on guid lets a new task start empty, so the card effect fills them
    // again.
    val titulo = remember(guid) { mutableStateOf("") }
    val gravado = remember(guid) { mutableStateOf("") }
    // Raised when the screen is leaving: it stops the title save on dispose and hides the
    // task_gone text while onBack takes effect.
    val saindo = remember { mutableStateOf(false) }
    val excluir = remember { mutableStateOf(false) }
    val escolhendoData = remember { mutableStateOf(false) }
    val erro = remember { mutableStateOf<String?>(null) }
    // Set by taskScreenTaskAction when an archive succeeds; a non-null value makes the screen
    // leave.
    val feitoEm = remember { mutableStateOf<Long?>(null) }
    // Atomic because it is handed to coroutines in NoteSessions, which can run after this
    // composition is gone.
    val naTela = remember { AtomicBoolean(true) }
    // Combines the board's write key with the guid, so with writeKey "w" and guid "abc" the key is
    // "w#abc"; the load waits on it and gravaTitulo gets it.
    val chaveTitulo = remember(relBundle, guid) { vault.writeKey(relBundle) + "#" + guid }

    DisposableEffect(Unit) {
        // Set again on every entry into composition, so a screen shown again starts with the flag
        // up.
        naTela.set(true)
        FlagResetDisposable(naTela)
    }
    LaunchedEffect(relBundle, guid, recarga.intValue) {
        // Reads after this task's own pending title write.
        NoteWrites.await(chaveTitulo)
        // A failed read leaves the previous board in place instead of clearing it; carregado still
        // turns true, so a first read that fails shows task_gone.
        runCatching { vault.board(relBundle) }.getOrNull()?.let { board.value = it }
        carregado = true
    }
    // The card follows every new board; the title field is filled once, from the first load.
    LaunchedEffect(board.value) {
        // Looked up by guid rather than id, because a task's id can change when the board changes.
        val c = board.value?.tasks?.firstOrNull { it.guid == guid }
        cartao.value = c
        // A task whose title is empty leaves gravado empty, so every reload passes this check
        // again.
        if (c != null && gravado.value.isEmpty()) {
            gravado.value = c.title
            // Text the user has already typed is not overwritten by a load that finishes later.
            if (titulo.value.isEmpty()) titulo.value = c.title
        }
    }
    // Typing is saved once it pauses for a moment.
    LaunchedEffect(titulo.value) {
        // Each change of titulo cancels the previous run, so typing "a", "ab", "abc" with gaps
        // under 800 ms leads to one save, of "abc".
        delay(800)
        // Before the card is found nothing is saved, including on the run made at first
        // composition with an empty title.
        cartao.value?.let { gravaTitulo(it, chaveTitulo, titulo, gravado, vault, relBundle, guid, board) }
    }
    // onDispose reads this holder, so it sees the latest card and not the one from when the effect
    // started.
    val ultimoCartao = rememberUpdatedState(cartao.value)
    DisposableEffect(chaveTitulo) {
        onDispose {
            // Skipped when saindo is set, since the screen is leaving through archive or another
            // path and has no title to write.
            if (!saindo.value) ultimoCartao.value?.let {
                gravaTitulo(it, chaveTitulo, titulo, gravado, vault, relBundle, guid, board)
            }
        }
    }
    // An archived task has left the board: the screen closes.
    LaunchedEffect(feitoEm.value) {
        // saindo is raised before onBack, so the dispose save does not run for an archived task
        // and the body draws nothing meanwhile.
        if (feitoEm.value != null) { saindo.value = true; onBack() }
    }

    // Runs a field change against the task's current id, then reloads.
    val onAction: (ActionRequest?) -> Unit = remember(vault, relBundle, guid) {
        { pedido ->
            if (pedido != null) NoteSessions.launch {
                // idAtual resolves the task's current id from its guid; when it returns null the
                // request is dropped, but the reload below still runs.
                val id = idAtual(vault, relBundle, guid, board)
                // A thrown error becomes the shown message instead of ending the coroutine, so the
                // reload is never skipped.
                if (id != null) runCatching { pedido.action(id) }.onFailure { erro.value = it.message ?: it.toString() }
                recarga.intValue++
            }
        }
    }

    if (excluir.value) {
        AlertDialog(
            onDismissRequest = { excluir.value = false },
            text = { Text(stringResource(R.string.task_delete_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    excluir.value = false
                    NoteSessions.launch {
                        // Runs in the session scope, so it goes on even if the screen leaves
                        // composition before it finishes.
                        removeTaskWhenWritten(chaveTitulo, naTela, onBack, vault, relBundle, guid, board, saindo)
                    }
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = { TextButton(onClick = { excluir.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    val card = cartao.value
    if (escolhendoData.value && card != null) {
        // An empty or unparseable due date opens the picker on today; "2024-05-01" opens it on 1
        // May 2024.
        val inicial = runCatching { LocalDate.parse(card.due) }.getOrNull() ?: LocalDate.now()
        // Keyed on the guid, so the dialog is built once per showing; when escolhendoData turns
        // false this effect leaves composition and the disposer gets the dialog.
        DisposableEffect(card.guid) {
            // DatePickerDialog months are zero-based, as TaskFieldsEscolherLambda expects.
            val dialog = DatePickerDialog(context, { _, y, m, d ->
                escolhendoData.value = false
                // For 1 May 2024 the callback gets y = 2024, m = 4, d = 1, passed on unchanged.
                onAction(ActionRequest(TaskFieldsEscolherLambda(vault, relBundle, y, m, d)))
            }, inicial.year, inicial.monthValue - 1, inicial.dayOfMonth)
            // Backing out without picking also clears the flag, so the next tap on the field can
            // open the picker again.
            dialog.setOnDismissListener { escolhendoData.value = false }
            dialog.show()
            DatePickerDisposer(dialog)
        }
    }

    Scaffold(
        topBar = {
            TaskTopBar(relBundle, onBack, card, menu, titulo, chaveTitulo, vault, guid, board, naTela, gravado, saindo, excluir)()
        },
    ) { pad ->
        val mod = Modifier.fillMaxSize().padding(pad)
        when {
            card == null && !carregado -> Box(mod) { LoadingScreen() }
            // After a load, a missing card means the task is gone, unless the screen is already
            // leaving after an archive, in which case nothing is drawn.
            card == null -> if (!saindo.value) Text(stringResource(R.string.task_gone), mod.padding(24.dp))
            else -> Column(
                mod.verticalScroll(rememberScrollState()).padding(16.dp),
            ) {
                // Each keystroke changes titulo, which restarts the 800 ms save delay.
                OutlinedTextField(
                    value = titulo.value,
                    onValueChange = { titulo.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.task_title_hint)) },
                    textStyle = MaterialTheme.typography.titleMedium,
                )
                // onAction only sets this message; taskScreenTaskAction clears it before it runs,
                // so an error from a field change stays until then.
                erro.value?.let {
                    Text(coreErrorText(context, it), color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))
                }
                TaskColumnField(card, board.value, expandida, vault, relBundle, onAction)
                TaskDueField(card, vault, relBundle, onAction) { escolhendoData.value = true }
                TaskPriorityField(card, expandida, vault, relBundle, onAction)
                TaskRecurrenceField(card, expandida, vault, relBundle, onAction)
                TaskOtherFields(card, board.value)
                TaskChecklist(card, vault, relBundle, onAction)
                // The typed title, not the saved one, is passed as the name for a note created
                // from here; TaskNote falls back to the card's title when it is blank.
                TaskNote(card, titulo.value, style, vault, onOpenNote, onWikiLink, onEditNote)
                OutlinedButton(
                    onClick = TaskScreenTaskActionLambda(card, "arquivar", erro, feitoEm, vault, relBundle, guid, cartao),
                    modifier = Modifier.padding(top = 16.dp),
                ) { Text(stringResource(R.string.task_archive)) }
            }
        }
    }
}

/** Rótulo do campo, em cima do valor. */
@Composable
private fun FieldLabel(id: Int) {
    Text(
        stringResource(id),
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** A coluna (status) da tarefa, trocada por um menu com as colunas do quadro. */
@Composable
private fun TaskColumnField(
    card: TaskCard, board: Board?, expandida: MutableState<Int>,
    vault: Vault, relBundle: String, onAction: (ActionRequest?) -> Unit,
) {
    // With no board loaded there are no columns, and the field is left out.
    val colunas = board?.columns.orEmpty()
    // A status that matches no column hides the whole field, so no move can be offered from it.
    val atual = colunas.firstOrNull { it.id == card.status } ?: return
    Box(Modifier.padding(top = 16.dp)) {
        TextButton(onClick = { expandida.value = MENU_COLUNA }) {
            StatusPillDotLambda(atual)()
            Text(atual.name, modifier = Modifier.padding(start = 8.dp))
        }
        DropdownMenu(expanded = expandida.value == MENU_COLUNA, onDismissRequest = { expandida.value = -1 }) {
            colunas.forEach { col ->
                DropdownMenuItem(
                    text = { StatusPillTextLambda(col, card.status)() },
                    leadingIcon = { StatusPillDotLambda(col)() },
                    onClick = {
                        expandida.value = -1
                        if (col.id != card.status) onAction(ActionRequest { id -> moveTaskTo(vault, relBundle, col.id, id) })
                    },
                )
            }
        }
    }
}

/** O prazo: toque para escolher a data, o X limpa. */
@Composable
private fun TaskDueField(
    card: TaskCard, vault: Vault, relBundle: String,
    onAction: (ActionRequest?) -> Unit, onPick: () -> Unit,
) {
    FieldLabel(R.string.task_due)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // An empty or invalid date gives null, which shows task_due_none and hides the clear
        // button.
        val due = runCatching { LocalDate.parse(card.due) }.getOrNull()
        // Compared with today as a date, so a task due today is not overdue; due 2024-05-01 on
        // 2024-05-02 is.
        val atrasada = due != null && due < LocalDate.now()
        Text(
            when {
                due == null -> stringResource(R.string.task_due_none)
                atrasada -> stringResource(R.string.task_overdue_on, shortDate(due))
                else -> stringResource(R.string.task_due_on, shortDate(due))
            },
            modifier = Modifier.weight(1f).clickable(onClick = onPick).padding(vertical = 8.dp),
            color = if (atrasada) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        )
        if (due != null) {
            IconButton(onClick = { onAction(ActionRequest(TaskFieldsClearDueLambda(vault, relBundle))) }) {
                TaskFieldsClearIconLambda(MaterialTheme.colorScheme)()
            }
        }
    }
}

/** A prioridade, de 0 (nenhuma) a 4, num menu com o ponto de cor de cada uma. */
@Composable
private fun TaskPriorityField(
    card: TaskCard, expandida: MutableState<Int>,
    vault: Vault, relBundle: String, onAction: (ActionRequest?) -> Unit,
) {
    val rotulos = listOf(R.string.priority_0, R.string.priority_1, R.string.priority_2, R.string.priority_3, R.string.priority_4)
    val cs = MaterialTheme.colorScheme
    // Only the display is clamped: a stored 7 shows as priority 4 and -1 as 0, while the menu
    // items still get the card itself.
    val p = card.priority.coerceIn(0, 4)
    FieldLabel(R.string.task_priority)
    Box {
        TextButton(onClick = { expandida.value = MENU_PRIORIDADE }) {
            TaskFieldsPriorityDotLambda(p, cs)()
            Text(stringResource(rotulos[p]), modifier = Modifier.padding(start = 8.dp))
        }
        DropdownMenu(expanded = expandida.value == MENU_PRIORIDADE, onDismissRequest = { expandida.value = -1 }) {
            // Each item's index is the priority it saves, 0 to 4, matching the order of rotulos.
            rotulos.forEachIndexed { i, rotulo ->
                DropdownMenuItem(
                    text = { TaskFieldsLabelLambda(rotulo, i, p)() },
                    leadingIcon = { TaskFieldsPriorityDotLambda(i, cs)() },
                    onClick = TaskFieldsPriorityClickLambda(i, card, onAction, expandida, vault, relBundle),
                )
            }
        }
    }
}

/** A repetição: as opções de RecurrenceChoices, mais um valor guardado que elas não conheçam. */
@Composable
private fun TaskRecurrenceField(
    card: TaskCard, expandida: MutableState<Int>,
    vault: Vault, relBundle: String, onAction: (ActionRequest?) -> Unit,
) {
    // Values it does not know are shown as stored; "every 2 weeks" would appear as that text.
    @Composable
    fun rotulo(r: String): String = when (r) {
        "" -> stringResource(R.string.recur_none)
        "daily" -> stringResource(R.string.recur_daily)
        "weekly" -> stringResource(R.string.recur_weekly)
        "monthly" -> stringResource(R.string.recur_monthly)
        "yearly" -> stringResource(R.string.recur_yearly)
        else -> r
    }
    FieldLabel(R.string.task_recurrence)
    Box {
        TextButton(onClick = { expandida.value = MENU_REPETICAO }) { Text(rotulo(card.recurrence)) }
        DropdownMenu(expanded = expandida.value == MENU_REPETICAO, onDismissRequest = { expandida.value = -1 }) {
            RecurrenceChoices.of(card.recurrence).forEach { r ->
                DropdownMenuItem(
                    text = { Text(rotulo(r)) },
                    onClick = {
                        expandida.value = -1
                        if (r != card.recurrence) onAction(ActionRequest { id -> vault.setTaskRecurrence(relBundle, id, r) })
                    },
                )
            }
        }
    }
}

/**
 * Os itens da checklist, marcados e desmarcados um a um. A tap on an item's text edits it, its X
 * removes it and the button below adds one, each through editChecklist (the engine appends at
 * the list's size and removes on empty text).
 */
@Composable
private fun TaskChecklist(card: TaskCard, vault: Vault, relBundle: String, onAction: (ActionRequest?) -> Unit) {
    // Index of the item in the edit dialog, or null when no dialog is open; an index equal to the
    // list's size means a new item.
    var editando by remember { mutableStateOf<Int?>(null) }
    FieldLabel(R.string.task_checklist)
    // Each row's actions capture its position, so they act on whatever item holds that index when
    // they run.
    card.checklist.forEachIndexed { index, item ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = item.done,
                onCheckedChange = { marcado ->
                    onAction(ActionRequest { id -> checkTaskItem(vault, relBundle, index, marcado, id) })
                },
            )
            Text(item.text, Modifier.weight(1f).clickable { editando = index })
            IconButton(onClick = { onAction(ActionRequest { id -> vault.editChecklist(relBundle, id, index, "") }) }) {
                Icon(painterResource(R.drawable.tb_x), stringResource(R.string.checklist_remove), Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    // With three items this sets editando to 3: getOrNull finds nothing, the dialog starts empty
    // and uses the add title.
    TextButton(onClick = { editando = card.checklist.size }) { Text(stringResource(R.string.checklist_add)) }
    editando?.let { item ->
        val antes = card.checklist.getOrNull(item)?.text.orEmpty()
        // Keyed on the item index, so opening another item starts from that item's own text.
        var texto by remember(item) { mutableStateOf(antes) }
        EditDialog(
            dirty = texto != antes,
            onClose = { editando = null },
            title = { Text(stringResource(if (item < card.checklist.size) R.string.checklist_edit else R.string.checklist_add)) },
            text = { OutlinedTextField(texto, { texto = it }) },
            confirmButton = {
                TextButton(enabled = texto.isNotBlank(), onClick = {
                    editando = null
                    onAction(ActionRequest { id -> vault.editChecklist(relBundle, id, item, texto) })
                }) { Text(stringResource(R.string.save)) }
            },
        )
    }
}

/** The card's other fields that it has, read-only (the engine has no setters for them). */
@Composable
private fun TaskOtherFields(card: TaskCard, board: Board?) {
    // Uses the device's default locale, so an estimate of 1.5 shows with that locale's decimal
    // sign.
    val numero = NumberFormat.getInstance()
    // Markers 1 to 6 map to these labels through marker - 1; 0 or any value outside that range
    // gives an empty text, and the row is dropped.
    val marcadores = listOf(R.string.marker_1, R.string.marker_2, R.string.marker_3, R.string.marker_4, R.string.marker_5, R.string.marker_6)
    val campos = listOf(
        R.string.task_tags to card.tags.mapNotNull { t -> board?.tagDefs?.firstOrNull { it.id == t }?.name }.joinToString(", "),
        R.string.task_marker to (marcadores.getOrNull(card.marker - 1)?.let { stringResource(it) } ?: ""),
        R.string.task_assignees to card.assignees.joinToString(", "),
        R.string.task_deps to card.deps.joinToString(", ") { d -> board?.tasks?.firstOrNull { it.id == d }?.title ?: d.toString() },
        R.string.task_effort to if (card.estimate > 0) numero.format(card.estimate) else "",
        R.string.task_percent to if (card.percent > 0) numero.format(card.percent) + "%" else "",
        R.string.task_schedule to listOf(card.startDate, card.endDate).filter { it.isNotEmpty() }
            .joinToString(" – ") { runCatching { shortDate(LocalDate.parse(it)) }.getOrDefault(it) },
    ).filter { it.second.isNotEmpty() }
    // With nothing to show, even the section label is left out.
    if (campos.isEmpty()) return
    FieldLabel(R.string.task_fields)
    campos.forEach { (rotulo, valor) ->
        Row(Modifier.padding(vertical = 4.dp)) {
            Text(stringResource(rotulo), Modifier.width(128.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(valor)
        }
    }
}

/**
 * A nota da tarefa: sem caminho, só o aviso; com caminho, a prévia (quando o arquivo existe) e o
 * botão que cria a nota, se preciso, e abre o editor.
 */
@Composable
private fun TaskNote(
    card: TaskCard, nome: String, style: PageStyle, vault: Vault,
    onOpenNote: (String) -> Unit, onWikiLink: (String, String) -> Unit, onEditNote: (String) -> Unit,
) {
    FieldLabel(R.string.task_note)
    // Without a note path there is neither preview nor button, only the notice.
    if (card.notePath.isEmpty()) {
        Text(stringResource(R.string.task_note_none), color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    // Checked once per path: a file created later is not seen until the path changes or this part
    // of the screen is composed again.
    val existe = remember(card.notePath) { vault.file(card.notePath)?.exists() == true }
    if (existe) {
        // Tied to this part of the composition, so a render still running stops when the preview
        // leaves.
        val scope = rememberCoroutineScope()
        // One slot that the factory fills with the view, so the tap handler on the modifier can
        // reach it.
        val views = remember(card.notePath) { arrayOfNulls<EmbeddedWebView>(1) }
        // Starts at 0, so the preview is 48 dp tall until a finished load reports the page height.
        val altura = remember(card.notePath) { mutableIntStateOf(0) }
        val carregadas = remember(card.notePath) { mutableIntStateOf(0) }
        var falha by remember(card.notePath) { mutableStateOf<String?>(null) }
        // Note targets go to onWikiLink with their anchor; any other target goes to onOpenNote,
        // and the anchor is not passed.
        val abre: (String, String) -> Unit = { alvo, ancora ->
            if (isNote(alvo)) onWikiLink(alvo, ancora) else onOpenNote(alvo)
        }
        falha?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        AndroidView(
            factory = TaskScreenWebViewFactoryLambda(
                views, style, scope, card.notePath, abre, { falha = it }, vault, altura, carregadas,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .height(maxOf(altura.intValue, 48).dp)
                .pointerInput(card.notePath) { detectTapGestures { o -> views[0]?.tap(o.x, o.y) } },
        )
    }
    // Runs in the session scope; a blank typed title falls back to the card's title as the note's
    // name.
    TextButton(onClick = { NoteSessions.launch { createNoteFileAndOpen(vault, card, nome.ifBlank { card.title }, onEditNote) } }) {
        // Once the file exists the button edits the note, otherwise it offers to write one.
        Text(stringResource(if (existe) R.string.task_note_edit else R.string.task_note_write))
    }
}
