/*
 * Lists the rows of a table document, each labelled by its first column's text, and opens one row
 * at a time in an edit dialog. The document is loaded from the vault whenever relBundle or the
 * reload counter changes. Adding a row reloads the document and opens the new row at once. Edits
 * go into a draft map keyed by column id and are written only on Apply, one vault call per changed
 * cell, after which the counter is bumped to reload. Below the fields the form lists the row's
 * attached files; opening one applies the draft first. Password cells are shown read-only, and their
 * Reveal button opens a separate dialog that asks for the vault passphrase or reuses the one
 * already held by SecureSession.
 */
package br.com.ralvaza

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Build
import android.os.PersistableBundle
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Doc de tabela: lista as linhas e edita uma linha por vez num formulário. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TableDocScreen(
    vault: Vault,
    relBundle: String,
    onBack: () -> Unit,
    onOpenFile: (String) -> Unit,
) {
    // Keyed by relBundle, so switching bundles starts from null and shows an empty list until the
    // effect at 72 loads the new document.
    var doc by remember(relBundle) { mutableStateOf<TableDoc?>(null) }
    // Bumping recarga re-runs the load effect at 72; that is how grava asks for a reload after its
    // writes.
    val recargaState = remember { mutableIntStateOf(0) }
    val recarga by recargaState
    // Only the row id is saved. It is resolved against the current doc at 129, so an id whose row
    // no longer exists simply shows no form.
    val aberto = rememberSaveable(relBundle) { mutableStateOf<String?>(null) }
    var editandoId by aberto
    // Revelar senha: (linha, coluna) sob revelação, ou null
    val revelandoState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var revelando by revelandoState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Any failure in tableDoc becomes a null doc, which renders an empty list rather than an
    // error.
    LaunchedEffect(relBundle, recarga) {
        doc = runCatching { vault.tableDoc(relBundle) }.getOrNull()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(relBundle.substringAfterLast('/')) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = {
                        scope.launch {
                            // On success the doc is reloaded in this same coroutine before
                            // editandoId is set, so the new row is already in rows when 129 looks
                            // it up.
                            runCatching { vault.tableAddRow(relBundle) }
                                .onSuccess { id ->
                                    doc = runCatching { vault.tableDoc(relBundle) }.getOrNull()
                                    editandoId = id
                                }
                                .onFailure {
                                    // A failure with no message still shows a toast, but an empty
                                    // one.
                                    Toast.makeText(context, it.message ?: "", Toast.LENGTH_LONG).show()
                                }
                        }
                    }) {
                        Icon(Icons.Filled.Add, contentDescription = null)
                    }
                },
            )
        },
    ) { innerPadding ->
        val t = doc
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // While doc is null, whether still loading or failed, the column has no children.
            if (t != null) {
                if (t.newer) Text(stringResource(R.string.newer_table), Modifier.padding(16.dp))
                // With no columns, or with an empty first cell, the row is labelled with
                // R.string.new_row. For example, a first column whose text is "" shows the new_row
                // string.
                val colunaTitulo = t.columns.firstOrNull()
                for (linha in t.rows) {
                    Text(
                        colunaTitulo?.let { linha.text(it.id) }?.takeIf { it.isNotEmpty() }
                            ?: stringResource(R.string.new_row),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { editandoId = linha.id }
                            .padding(16.dp),
                    )
                }
            }
        }
    }

    // Formulário da linha aberta: salva em lote (uma mutação por célula mudada).
    val docF = doc
    // Null when no row is open or the id is missing from the current doc; in both cases the dialog
    // below is not composed.
    val formulario = editandoId?.let { id -> docF?.rows?.firstOrNull { it.id == id } }
    if (formulario != null && docF != null) {
        // rascunho das células mudadas, guardado por linha
        val edits = rememberSaveable(formulario.id, saver = editsSaver) { mutableStateMapOf<String, String>() }
        // onClose only clears editandoId, so closing without Apply drops the draft when the form
        // leaves composition; nothing is written.
        EditDialog(
            dirty = edits.isNotEmpty(),
            onClose = { editandoId = null },
            title = {
                val titulo = docF.columns.firstOrNull()?.let { formulario.text(it.id) }
                    ?.takeIf { it.isNotEmpty() }
                Text(titulo ?: stringResource(R.string.new_row))
            },
            actions = {
                TextButton(onClick = { grava(edits, vault, relBundle, formulario, context, recargaState); editandoId = null }) {
                    // Apply writes first and then closes; grava has already copied the draft, so
                    // dropping the map on close does not affect the writes.
                    Text(stringResource(R.string.apply))
                }
            },
            // The row's fields, sharing the edits map, then the files attached to the row.
            content = {
                TableDocScreenContent(
                    docF, vault, relBundle, formulario, edits, context, aberto, onOpenFile, revelandoState, recargaState,
                )
            },
        )
    }

    // The reveal state is independent of the form, so this dialog is composed after the form and
    // can stay open after the form closes.
    revelando?.let { (rowId, colId) ->
        PasswordRevealDialog(vault, relBundle, rowId, colId) { revelando = null }
    }
}

/**
 * Flattens the map into alternating key and value entries and rebuilds it in pairs. For example,
 * {"a":"1","b":"x"} saves as ["a","1","b","x"] and restores to the same map; save always produces
 * an even length.
 */
private val editsSaver = listSaver<SnapshotStateMap<String, String>, Any>(
    save = { it.flatMap { (k, v) -> listOf(k, v) } },
    restore = { lista -> mutableStateMapOf<String, String>().also { m ->
        for (par in lista.chunked(2)) m[par[0] as String] = par[1] as String
    } },
)

/** Revelar senha: pede a frase do cofre (ou reaproveita a da sessão segura),
 *  mostra o texto em claro e permite copiá-lo. */
@Composable
private fun PasswordRevealDialog(
    vault: Vault,
    relBundle: String,
    rowId: String,
    colId: String,
    onClose: () -> Unit,
) {
    // Plain remember, not rememberSaveable, so the typed phrase and any revealed text are lost on
    // recreation.
    val frase = remember { mutableStateOf("") }
    val erro = remember { mutableStateOf(false) }
    val claro = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // On success the plaintext is shown and the passphrase is stored in SecureSession, so later
    // reveals try it without prompting. silencioso only keeps a failure from setting the error
    // flag.
    fun revelar(senha: String, silencioso: Boolean = false) =
        scope.launch {
            runCatching { vault.tableReveal(relBundle, rowId, colId, senha) }
                .onSuccess {
                    claro.value = it
                    SecureSession.passphrase = senha
                    erro.value = false
                }
                // com a frase reaproveitada da sessão, a falha não acusa erro de digitação
                .onFailure { if (!silencioso) erro.value = true }
        }

    // If the session already holds a passphrase it is tried silently. If that fails, the dialog
    // stays on the prompt with no error shown.
    LaunchedEffect(rowId, colId) {
        if (SecureSession.passphrase.isNotEmpty()) {
            revelar(SecureSession.passphrase, silencioso = true)
        }
    }

    // Dirty only while prompting with text typed; once the plaintext is shown, nothing is pending.
    EditDialog(
        dirty = claro.value == null && frase.value.isNotEmpty(),
        onClose = onClose,
        title = {
            Text(stringResource(if (claro.value == null) R.string.secure_passphrase else R.string.reveal))
        },
        actions = {
            val texto = claro.value
            if (texto != null) {
                TextButton(onClick = {
                    val cm = context.getSystemService(ClipboardManager::class.java)
                    cm?.setPrimaryClip(
                        ClipData.newPlainText("", texto).apply {
                            // EXTRA_IS_SENSITIVE exists from API 33 (TIRAMISU), so older versions
                            // copy the text without the flag.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                description.extras = PersistableBundle().apply {
                                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                                }
                            }
                        },
                    )
                    // NonCancellable: o diálogo fecha logo em seguida e a
                    // limpeza não pode morrer junto com o escopo dele
                    if (cm != null) {
                        scope.launch(NonCancellable) {
                            // 60_000 ms is one minute.
                            delay(60_000)
                            // The clipboard is cleared only if its first item still equals the
                            // copied text, so anything copied since then is left alone.
                            if (cm.primaryClip?.getItemAt(0)?.text?.toString() == texto) {
                                cm.setPrimaryClip(ClipData.newPlainText("", ""))
                            }
                        }
                    }
                    onClose()
                }) { Text(stringResource(R.string.copy)) }
            } else {
                // A wrong phrase sets erro, which shows the message at 279.
                TextButton(
                    onClick = { revelar(frase.value) },
                    enabled = frase.value.isNotEmpty(),
                ) { Text(stringResource(R.string.reveal)) }
            }
        },
        content = {
            val texto = claro.value
            if (texto != null) {
                // SelectionContainer lets the plaintext be selected by hand as well as copied with
                // the button.
                SelectionContainer { Text(texto) }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = frase.value, onValueChange = { frase.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.secure_passphrase)) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    // Typing does not reset erro; only a successful reveal clears it.
                    if (erro.value) {
                        Text(
                            stringResource(R.string.secure_wrong),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        },
    )
}

/**
 * A pending draft value in map takes precedence over the record's value, and user changes are
 * written only into map, never into the record.
 */
@Composable
internal fun CellField(
    column: TableColumn,
    record: TableRecord,
    map: MutableMap<String, String>,
    onReveal: () -> Unit,
) {
    val valor = map[column.id]
    // Read-only columns are hidden entirely when empty. Password columns show their stored text
    // with a Reveal button, and no column of this kind ever writes to the map.
    if (!column.editable) {
        val text = record.text(column.id)
        if (text.isNotEmpty()) {
            Column {
                Text(column.name, style = MaterialTheme.typography.labelMedium)
                if (column.type == "password") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text, modifier = Modifier.weight(1f))
                        TextButton(onClick = onReveal) { Text(stringResource(R.string.reveal)) }
                    }
                } else {
                    Text(text)
                }
            }
        }
        return
    }
    when (column.type) {
        "checkbox" -> Row(verticalAlignment = Alignment.CenterVertically) {
            // The draft is parsed with toBoolean, so only "true" (in any letter case) checks the
            // box; the record's value is used only when there is no draft.
            val marcado = valor?.toBoolean() ?: record.bool(column.id)
            Checkbox(
                checked = marcado,
                onCheckedChange = { map[column.id] = it.toString() },
            )
            Text(column.name)
        }
        "fixedlist" -> Column {
            Text(column.name, style = MaterialTheme.typography.labelMedium)
            val atual = valor ?: record.text(column.id)
            // An empty option is put first to stand for no value and is drawn as "—". For example,
            // options ["A","B"] with current "" render "● —", "○ A", "○ B". Clicking the already
            // selected option still writes it to the map, which marks the form dirty.
            for (opcao in listOf("") + column.options) {
                Text(
                    (if (opcao == atual) "● " else "○ ") + opcao.ifEmpty { "—" },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { map[column.id] = opcao }
                        .padding(vertical = 4.dp),
                )
            }
        }
        else -> OutlinedTextField(
            value = valor ?: record.editText(column.id),
            onValueChange = { map[column.id] = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(column.name) },
            singleLine = column.type != "text",
            placeholder = if (column.type == "date") { { Text("YYYY-MM-DD") } } else null,
        )
    }
}
