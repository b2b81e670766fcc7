/*
 * Two dialogs for editing notes. PropsDialog waits for pending writes to a note, loads its
 * frontmatter properties and turns them into editable rows that survive recreation through
 * rowsSaver. It shows each visible row with PropEditor and appends new rows through AddPropRow. On
 * save it turns the difference between the loaded properties and the edited rows into operations,
 * and writes them while holding the note's exclusive write lock. TemplateFieldsDialog gathers one
 * answer string per template field, by free text or by choosing a chip, and hands them back in
 * field order.
 */
package br.com.ralvaza

import android.app.DatePickerDialog
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/** Preserva as linhas do editor entre recriações; lista vazia volta como null (ainda não carregado). */
private val rowsSaver = Saver<List<PropRow>?, ArrayList<String>>(
    save = { it?.let { rows -> PropsForm.encode(rows) } ?: arrayListOf() },
    restore = { if (it.isEmpty()) null else PropsForm.decode(it) },
)

/**
 * The kinds a user may add, each with its chip label; the list order is the order of the chips.
 * Nested is absent, so nested properties only ever come from a loaded note.
 */
private val addableKinds =
    listOf(
        PropKind.Text to R.string.props_kind_text,
        PropKind.Number to R.string.props_kind_number,
        PropKind.Date to R.string.props_kind_date,
        PropKind.Checkbox to R.string.props_kind_checkbox,
        PropKind.List to R.string.props_kind_list,
    )

/**
 * Editor de propriedades (frontmatter) da nota: carrega ao abrir, edita como
 * formulário e grava só as operações de diferença entre o original e as linhas editadas.
 */
@Composable
internal fun PropsDialog(
    vault: Vault,
    rel: String,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // Captured once so the Toast and DatePickerDialog callbacks can use it after the composition
    // that created them.
    val context = LocalContext.current
    // Plain remember, so after recreation this is null again until the effect reloads it, while
    // rows may already be restored.
    var original by remember(rel) { mutableStateOf<List<NoteProp>?>(null) }
    // Saveable through rowsSaver, so edits survive configuration changes; an empty restored list
    // comes back as null and is rebuilt from the loaded properties.
    var rows by rememberSaveable(rel, stateSaver = rowsSaver) { mutableStateOf<List<PropRow>?>(null) }
    // Set just before the write is launched. It disables the save button and is also passed to
    // EditDialog.
    var saving by remember { mutableStateOf(false) }
    // The same key is used to flush and await pending writes, to take the exclusive write and to
    // check the session, so every step refers to the same note.
    val writeKey = vault.writeKey(rel)

    // Keyed on rel, so the load runs again when the dialog switches to another note.
    LaunchedEffect(rel) {
        // Drena e aguarda as escritas pendentes da nota antes de ler as propriedades.
        NoteWrites.flush(writeKey)
        // Waiting after the flush means the read below sees content that includes this note's
        // queued edits.
        NoteWrites.await(writeKey)
        // Any exception from the read, not just an expected error, ends up in onFailure.
        runCatching { vault.noteProps(rel) }
            .onSuccess { props ->
                original = props
                // Rows are only built when absent, so rows restored after recreation keep the
                // user's edits instead of being replaced.
                if (rows == null) rows = PropsForm.rows(props)
            }.onFailure {
                // Without the loaded properties nothing can be diffed or saved, so a failed load
                // shows the error and closes the dialog.
                Toast
                    .makeText(context, coreErrorText(context, it.message ?: it.toString()), Toast.LENGTH_LONG)
                    .show()
                onDismiss()
            }
    }

    // Local copies allow smart casts and give the click handler and content one consistent
    // snapshot.
    val loaded = original
    val current = rows
    // Compares against rows freshly built from the loaded properties. Editing a value and then
    // typing the old text back makes the form clean again, because copied rows compare by content.
    val dirty = loaded != null && current != null && current != PropsForm.rows(loaded)

    EditDialog(
        dirty = dirty,
        onDismiss = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val ops = PropsForm.ops(loaded!!, current!!)
                    if (ops.isEmpty()) {
                        // No operations means nothing to write. The dialog closes without calling
                        // onSaved.
                        onDismiss()
                        return@TextButton
                    }
                    saving = true
                    NoteSessions.launch {
                        // The write runs in NoteSessions rather than in the composition's scope.
                        // Its outcome is only acted on after the isCurrent checks below.
                        runCatching {
                            // Holding the exclusive write for this key keeps other queued writes
                            // to the same note from running at the same time as this one.
                            NoteWrites.withExclusive(writeKey) {
                                vault.editNoteProps(rel, ops, override = true)
                            }
                        }.onSuccess {
                            // Only reports success if the session for this note is still current,
                            // so a finished save does not call back into a dialog that has moved
                            // on.
                            if (NoteSessions.isCurrent(writeKey)) {
                                onSaved()
                            }
                        }.onFailure {
                            if (NoteSessions.isCurrent(writeKey)) {
                                Toast
                                    .makeText(
                                        context, coreErrorText(context, it.message ?: it.toString()),
                                        Toast.LENGTH_LONG,
                                    ).show()
                                // saving is only cleared on failure, so the button becomes usable
                                // again for a retry. After success it stays disabled until onSaved
                                // takes over.
                                saving = false
                            }
                        }
                    }
                },
                enabled = !saving && loaded != null && current != null && PropsForm.canSave(current),
                content = {
                    Text(stringResource(R.string.save))
                },
            )
        },
        title = { Text(stringResource(R.string.props_title)) },
        content = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Null here means the rows are still loading.
                val rs = current
                when {
                    rs == null -> CircularProgressIndicator()
                    else -> {
                        // Also true for an empty list, because all on an empty collection returns
                        // true, so notes without properties show the empty message.
                        if (rs.all { it.removed }) {
                            Text(
                                stringResource(R.string.props_empty),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Removed rows stay in the list and are only skipped here, so indices keep
                        // matching positions in rows and the diff can still see the deletions.
                        rs.forEachIndexed { i, row ->
                            if (row.removed) return@forEachIndexed
                            // A new list with element i replaced is assigned, so the state changes
                            // and the dialog recomposes; the old list is never mutated.
                            PropEditor(rs, i) { updated ->
                                rows = rs.toMutableList().also { it[i] = updated }
                            }
                        }
                        // New rows are appended at the end. They are shown after all existing
                        // properties, and their index stays valid for PropEditor.
                        AddPropRow { kind ->
                            rows = rs + PropsForm.newRow(kind)
                        }
                    }
                }
            }
        },
        saving = saving,
    )
}

/**
 * Edits the row at index i by building a changed copy and passing it to onChange, never by
 * mutating it. It receives the whole list so a new key can be checked against its siblings.
 */
@Composable
private fun PropEditor(
    rows: List<PropRow>,
    i: Int,
    onChange: (PropRow) -> Unit,
) {
    val row = rows[i]
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only rows added in this dialog get an editable key; keys of existing properties are
            // shown as fixed text.
            if (row.isNew) {
                // Valida a chave nova contra as demais linhas visíveis.
                val others =
                    rows.filterIndexed { idx, r -> idx != i && !r.removed }.map { it.key.trim() }
                // An empty key reports no problem, so a freshly added row is not shown in error.
                // The raw key is checked against the trimmed keys of the other visible rows, and
                // removed rows are ignored, so a deleted key can be reused.
                val problem = row.key.takeIf { it.isNotEmpty() }?.let { PropsForm.keyProblem(it, others) }
                OutlinedTextField(
                    row.key,
                    onValueChange = { onChange(row.copy(key = it)) },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.props_key)) },
                    singleLine = true,
                    isError = problem != null,
                    supportingText =
                        problem?.let {
                            {
                                // Duplicate has its own message; every other problem falls back to
                                // the invalid-key message.
                                Text(
                                    stringResource(
                                        if (it == KeyProblem.Duplicate) {
                                            R.string.props_key_duplicate
                                        } else {
                                            R.string.props_key_invalid
                                        },
                                    ),
                                )
                            }
                        },
                )
            } else {
                Text(
                    row.key,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // Propriedades aninhadas não podem ser removidas aqui.
            if (row.kind != PropKind.Nested) {
                // Deleting only sets the removed flag on a copy; the row stays in the list so the
                // diff can produce its removal.
                val rm = stringResource(R.string.delete)
                IconAction(R.drawable.tb_trash, rm) { onChange(row.copy(removed = true)) }
            }
        }

        when (row.kind) {
            PropKind.Nested -> {
                // Nested values are shown as read-only text, with a hint, and offer no editor.
                Text(row.value, style = MaterialTheme.typography.bodySmall)
                Text(
                    stringResource(R.string.props_nested_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            PropKind.Checkbox -> {
                // The stored string is interpreted by isChecked; toggling writes back
                // Boolean.toString, that is "true" or "false".
                val checked = PropsForm.isChecked(row.value)
                Switch(
                    checked = checked,
                    onCheckedChange = {
                        onChange(row.copy(value = it.toString()))
                    },
                )
            }

            PropKind.List -> {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping a chip removes that item. List minus element drops only the first
                    // equal entry, so duplicates are removed one tap at a time.
                    row.items.forEach { item ->
                        InputChip(
                            selected = false,
                            onClick =
                                {
                                    onChange(
                                        row.copy(
                                            items = row.items - item,
                                        ),
                                    )
                                },
                            label = { Text(item) },
                            trailingIcon = {
                                Icon(
                                    painterResource(R.drawable.tb_x),
                                    stringResource(R.string.props_item_remove),
                                    modifier = Modifier.size(14.dp),
                                )
                            },
                        )
                    }
                }
                // The draft is keyed on the row key, so editing the key of a new list row clears
                // any half-typed item.
                var draft by rememberSaveable(row.key) { mutableStateOf("") }
                OutlinedTextField(
                    draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.props_item_add)) },
                    singleLine = true,
                    trailingIcon = {
                        IconAction(
                            R.drawable.tb_plus,
                            stringResource(R.string.props_item_add),
                            enabled = draft.isNotBlank(),
                        ) {
                            // The raw draft goes to addItems, which decides how it joins the
                            // existing items. The field is cleared afterwards, and the enabled
                            // check keeps blank drafts from reaching here.
                            onChange(
                                row.copy(
                                    items = PropsForm.addItems(row.items, draft),
                                ),
                            )
                            draft = ""
                        }
                    },
                )
            }

            else -> {
                // Text, number and date rows share one single-line field that edits the raw value
                // string.
                OutlinedTextField(
                    row.value,
                    onValueChange = { onChange(row.copy(value = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label =
                        if (row.isNew) {
                            { Text(stringResource(R.string.props_value)) }
                        } else {
                            // Existing rows already show their key above the field, so only new
                            // rows need a label here.
                            null
                        },
                    singleLine = true,
                    trailingIcon =
                        if (row.kind == PropKind.Date) {
                            {
                                IconAction(
                                    R.drawable.tb_calendar_event,
                                    stringResource(R.string.props_kind_date),
                                ) {
                                    // If the current value cannot be read as a date, the picker
                                    // opens on today.
                                    val d = PropsForm.dateOf(row.value) ?: LocalDate.now()
                                    // The platform picker uses months from 0 to 11. For March,
                                    // monthValue 3 is passed as 2, and the callback's 2 is turned
                                    // back into 3 before building the LocalDate that withDate
                                    // combines with the old value.
                                    DatePickerDialog(
                                        context,
                                        { _, year, month, day ->
                                            onChange(
                                                row.copy(
                                                    value = PropsForm.withDate(row.value, LocalDate.of(year, month + 1, day)),
                                                ),
                                            )
                                        },
                                        d.year,
                                        d.monthValue - 1,
                                        d.dayOfMonth,
                                    ).show()
                                }
                            }
                        } else {
                            null
                        },
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType =
                                when (row.kind) {
                                    // Only the keyboard changes for numbers; the field still
                                    // accepts any text.
                                    PropKind.Number -> KeyboardType.Decimal
                                    else -> KeyboardType.Text
                                },
                            imeAction = ImeAction.Next,
                        ),
                )
            }
        }
    }
}

/**
 * Shows one chip per addable kind. The chips are never selected and act as buttons that call onAdd
 * with their kind.
 */
@Composable
private fun AddPropRow(onAdd: (PropKind) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            stringResource(R.string.props_add),
            style = MaterialTheme.typography.labelLarge,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            addableKinds.forEach { (kind, label) ->
                FilterChip(
                    selected = false,
                    onClick = { onAdd(kind) },
                    label = { Text(stringResource(label)) },
                )
            }
        }
    }
}

/**
 * Formulário dos campos do template: texto livre para campos sem opções e
 * chips para os campos com opções.
 *
 * @param onConfirm respostas, na mesma ordem de [fields].
 */
@Composable
internal fun TemplateFieldsDialog(
    fields: List<TemplateField>,
    onDismiss: () -> Unit,
    onConfirm: (List<String>) -> Unit,
) {
    // Remembered per field list, so it stays the same object and serves as the baseline for dirty.
    val initial = remember(fields) { PropsForm.initialAnswers(fields) }
    // Saveable, so answers survive recreation. Answers are read by position, which assumes
    // initialAnswers returns one entry per field.
    var answers by rememberSaveable(fields) { mutableStateOf(initial) }

    EditDialog(
        dirty = answers != initial,
        onDismiss = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(answers) },
                content = { Text(stringResource(R.string.create)) },
            )
        },
        title = { Text(stringResource(R.string.template_fields_title)) },
        content = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    stringResource(R.string.template_fields_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Index i ties each field to its slot in answers; this is why onConfirm receives
                // the answers in field order.
                fields.forEachIndexed { i, field ->
                    if (field.options.isEmpty()) {
                        // A new ArrayList is assigned on each keystroke so the state sees a new
                        // value; the previous list is left unchanged.
                        OutlinedTextField(
                            answers[i],
                            onValueChange = { v ->
                                answers = ArrayList(answers).also { it[i] = v }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(field.label + if (field.type == FieldType.Number) " #" else "") },
                        )
                    } else {
                        // Tapping a chip stores its text as the answer, making these
                        // single-choice. Tapping the selected chip again keeps it, so a choice can
                        // be changed but not cleared.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            field.options.forEach { opt ->
                                FilterChip(
                                    selected = answers[i] == opt,
                                    onClick = { answers = ArrayList(answers).also { it[i] = opt } },
                                    label = { Text(opt) },
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}
