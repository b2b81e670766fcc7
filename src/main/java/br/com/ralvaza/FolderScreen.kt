/*
 * Home and every folder of the vault. It lists the folder (sorted as chosen, with the cloud-only
 * files after the local ones), and at the root it starts with the Home header and keeps the files
 * under a collapsible section. The top bar holds today, sort and the ⋯ menu; the menu either calls
 * a callback or puts a key into dialogo, and the dialogs at the end read that key. A long press on
 * a row opens its actions; each action puts the entry into its own state, and the matching dialog
 * does the work. Every change bumps recarga, which lists the folder again. Pulling down syncs.
 */
package br.com.ralvaza

import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A pasta [relDir] do cofre ("" = a Home). onNewNote abre uma nota (o Boolean é editar), onNewFile
 * cria uma nota nova na pasta dada, e onSyncAll/onSyncTree sincronizam tudo ou um tipo.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FolderScreen(
    vault: Vault,
    relDir: String,
    onOpenFolder: (String) -> Unit,
    spaceName: String,
    onSpaces: () -> Unit,
    onSettings: () -> Unit,
    onNewFolder: () -> Unit,
    onNewNote: (String, Boolean) -> Unit,
    onNewFile: (String) -> Unit,
    onOpenFile: (String) -> Unit,
    onSearch: () -> Unit,
    onToday: () -> Unit,
    onFlash: () -> Unit,
    onSync: () -> Unit,
    revValue: Int,
    onOpenTasks: () -> Unit,
    onTrash: () -> Unit,
    onTags: () -> Unit,
    onCloud: () -> Unit,
    syncing: Boolean,
    onSyncAll: () -> Unit,
    onSyncTree: (SyncKind) -> Unit,
) {
    val ctx = LocalContext.current
    // Coroutines launched from this scope are cancelled when FolderScreen leaves the composition,
    // and this includes file operations and downloads.
    val scope = rememberCoroutineScope()
    // relDir "" is the Home of the vault. raiz is passed on to the list content, which uses it to
    // tell Home from a plain folder.
    val raiz = relDir.isEmpty()
    // recarga is used only as a key, and its value means nothing. Each increment restarts the
    // listing effect below.
    val recarga = remember { mutableIntStateOf(0) }
    // dialogo holds the key of the open menu dialog ("ordem", "pasta", "quadro", "sigilosa",
    // "modelo" or "captura") or null. The when after the Scaffold reads it, and a key that when
    // does not list shows nothing.
    val dialogo = remember { mutableStateOf<String?>(null) }
    // This is whether the ⋯ dropdown is open. Each menu item clears it before running its own
    // effect.
    val menu = remember { mutableStateOf(false) }
    // The sort is read from the per-vault prefs once per vault id. The sort dialog writes both the
    // prefs and this state.
    var ordem by remember(vault.id) { mutableStateOf(FolderSortPrefs.get(ctx, vault.id)) }
    // lista and erro start over when the vault or folder changes, so a newly opened folder shows
    // an empty list with no error until its listing finishes.
    var lista by remember(vault, relDir) { mutableStateOf<List<Entry>>(emptyList()) }
    var erro by remember(vault, relDir) { mutableStateOf<String?>(null) }
    // This is whether the Home files section is expanded. It is loaded per vault and written back
    // by the effect below.
    val arquivosAberta = remember(vault.id) { mutableStateOf(HomeSections.isOpen(ctx, vault.id, HomeSections.FILES)) }
    // Each successful listing sets this to whether the vault's folder is linked to the cloud.
    val nuvemLigada = remember(vault) { mutableStateOf(false) }
    // While this holds an entry, the download dialog at the end is shown. opBaixar holds the
    // operation that its cancel button passes to Cloud.cancel.
    val baixando = remember { mutableStateOf<Entry?>(null) }
    val opBaixar = remember { mutableStateOf<CloudOp?>(null) }
    // This holds the entry whose download waits for an answer in the metered-network dialog.
    val perguntaTarifada = remember { mutableStateOf<Entry?>(null) }
    // acoesDe is the entry whose actions menu is open. Each of the next four states holds the
    // entry one action works on, and when it is non-null its dialog below is shown.
    val acoesDe = remember { mutableStateOf<Entry?>(null) }
    val renomearDe = remember { mutableStateOf<Entry?>(null) }
    val moverDe = remember { mutableStateOf<Entry?>(null) }
    val liberarDe = remember { mutableStateOf<Entry?>(null) }
    val excluirDe = remember { mutableStateOf<Entry?>(null) }
    // This is handed to criaDoModelo. While it is non-null, TemplateFieldsDialog asks for the
    // template's fields.
    val camposDoModelo = remember { mutableStateOf<PendingTemplate?>(null) }

    // The files section of Home stays open or closed per vault.
    LaunchedEffect(vault.id, arquivosAberta.value) {
        // This also runs on the first composition, where it writes back the value just read. After
        // that, each toggle is saved.
        HomeSections.setOpen(ctx, vault.id, HomeSections.FILES, arquivosAberta.value)
    }
    // The listing runs again when any key changes: the vault, the folder, revValue from the
    // caller, a recarga bump or the sort. A new run cancels the one still in progress.
    LaunchedEffect(vault, relDir, revValue, recarga.intValue, ordem) {
        // If the local listing fails, lista keeps its old entries, erro gets the text from
        // fileOpError, and no cloud call is made.
        runCatching { vault.list(relDir) }
            .onSuccess { local ->
                // A read failure of the cloud state counts as not linked.
                val ligada = runCatching { folderState(ctx, vault.root).linked }.getOrDefault(false)
                nuvemLigada.value = ligada
                // Only the local entries go through the chosen sort. The remote entries are merged
                // in afterwards by CloudOnDemand.merge.
                val ordenada = ordem.apply(local)
                lista = if (!ligada) ordenada else {
                    // Remote entries are fetched only when the folder is linked, so a vault that
                    // is not linked makes no cloud call here.
                    val remoto = cloudSafe({ CloudRemoteList("internal") }) { Cloud.remoteEntries(ctx, vault, relDir) }
                    CloudOnDemand.merge(ordenada, remoto.entries)
                }
                // erro is cleared only on success, so an old error stays on screen until a listing
                // succeeds.
                erro = null
            }
            .onFailure { erro = fileOpError(ctx, it) }
    }

    // A cancelled pick gives a null uri, and then nothing happens. An import gets recarga so that
    // the list can be refreshed.
    val importar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { importarZip(ctx, uri, vault, recarga) }
    }
    // CreateDocument takes the suggested file name as its input. The export gets no recarga, so
    // the list is not listed again after it.
    val exportar = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) scope.launch { exportarZip(ctx, uri, vault) }
    }
    // Recording is a request of the activity, like the "*gravar" shortcut.
    val onRecord = remember(ctx) { { pede(ctx, "*gravar") } }

    Scaffold(
        topBar = {
            FolderTopBar(
                relDir, onSpaces, spaceName, onToday, dialogo, menu, onTags, onFlash, onSync,
                onTrash, importar, exportar, ctx, onSettings,
            )()
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { onNewFile(relDir) }) {
                Icon(painterResource(R.drawable.tb_plus), contentDescription = stringResource(R.string.new_note))
            }
        },
    ) { pad ->
        PullToRefreshBox(
            isRefreshing = syncing,
            onRefresh = onSyncAll,
            modifier = Modifier.fillMaxSize().padding(pad),
        ) {
            // The content is built again on each recomposition. It holds the same state objects as
            // this screen, so what it sets in recarga, dialogo and the entry states reaches the
            // effect and dialogs here.
            with(
                FolderScreenPullToRefreshContent(
                    raiz, revValue, vault, onToday, onSync, onNewNote, onRecord, onSearch,
                    onOpenTasks, onOpenFolder, onOpenFile, onCloud, onSyncTree, lista,
                    arquivosAberta, erro, relDir, ctx, scope, nuvemLigada, recarga, dialogo,
                    baixando, opBaixar, perguntaTarifada, acoesDe, renomearDe, moverDe,
                    liberarDe, excluirDe,
                )
            ) { invoke() }
        }
    }

    // fecha closes whichever menu dialog dialogo names.
    val fecha = { dialogo.value = null }
    // These are the names of the local entries only. They are passed to NoteName.free as the names
    // already present, so a cloud-only name is not in them.
    val nomes = lista.filter { !it.cloud }.map { it.name }
    when (dialogo.value) {
        "ordem" -> ChoiceDialog(
            stringResource(R.string.sort_by),
            listOf(
                FolderSort.Name to stringResource(R.string.sort_name),
                FolderSort.Modified to stringResource(R.string.sort_modified),
                FolderSort.Created to stringResource(R.string.sort_created),
            ),
            ordem,
            fecha,
        ) { escolhida ->
            dialogo.value = null
            // The prefs are saved before the state changes. Because ordem is a key of the listing
            // effect, the folder is listed again in the new order.
            FolderSortPrefs.set(ctx, vault.id, escolhida)
            ordem = escolhida
        }
        "pasta" -> NameDialog(stringResource(R.string.new_folder), "", stringResource(R.string.create), fecha) { nome ->
            dialogo.value = null
            // A folder name goes through NoteName.free with an empty extension, and it is checked
            // against the local names only.
            scope.launch { makeDirNome(vault, ctx, recarga, relDir, NoteName.free(nome, "", nomes)) }
        }
        "quadro" -> NameDialog(stringResource(R.string.new_board), "", stringResource(R.string.create), fecha) { nome ->
            dialogo.value = null
            // The typed name goes through NoteName.free with extension "lnt", and then ".lnt" is
            // appended. For example, "Plano" becomes "Plano.lnt" joined to relDir when that name
            // is free.
            val rel = join(relDir, NoteName.free(nome, "lnt", nomes) + ".lnt")
            // The four column titles come from the app's strings in the language of ctx. They are
            // passed to createBoard in this order.
            val colunas = listOf(
                ctx.getString(R.string.board_col_todo), ctx.getString(R.string.board_col_doing),
                ctx.getString(R.string.board_col_review), ctx.getString(R.string.board_col_done),
            )
            // A board is a package, so it opens the way a tapped package does.
            operacao(scope, ctx, recarga, { vault.createBoard(rel, colunas) }) { onOpenFolder(rel) }
        }
        "sigilosa" -> SecureNoteDialog(fecha) { nome, senha ->
            dialogo.value = null
            // The same naming applies here with extension "lne". The passphrase is passed as
            // typed, without trimming.
            val rel = join(relDir, NoteName.free(nome, "lne", nomes) + ".lne")
            // Writing an empty text to a new path creates the encrypted note.
            operacao(scope, ctx, recarga, { vault.secureWrite(rel, "", senha) }) { onOpenFile(rel) }
        }
        "modelo" -> TemplatePickDialog(vault, fecha) { modelo, nome ->
            dialogo.value = null
            // The note path is built the same way with ".md". criaDoModelo gets scope as well, for
            // work it starts itself.
            val rel = join(relDir, NoteName.free(nome, "md", nomes) + ".md")
            scope.launch { criaDoModelo(vault, modelo, nome, rel, scope, onNewNote, recarga, ctx, camposDoModelo) }
        }
        // Quick capture belongs to the activity, which shows it over any screen.
        "captura" -> LaunchedEffect(Unit) {
            // Clearing the key takes this effect out of the composition at the next recomposition.
            // pede does not suspend, so the request is still sent.
            dialogo.value = null
            pede(ctx, "*captura")
        }
    }
    // When the fields dialog is confirmed, the pending state is cleared first. The answers then
    // go, with the pending template, to the overload of criaDoModelo that is called directly.
    camposDoModelo.value?.let { pend ->
        TemplateFieldsDialog(pend.fields, onDismiss = { camposDoModelo.value = null }) { respostas ->
            camposDoModelo.value = null
            criaDoModelo(scope, vault, onNewNote, recarga, ctx, pend, respostas)
        }
    }

    renomearDe.value?.let { e ->
        // The extension stays as it is: only the name before it is typed. Folders have none.
        val ext = if (e.isDir && !DisplayName.isPackage(e.name)) "" else e.name.substringAfterLast('.', "")
        val base = if (ext.isEmpty()) e.name else e.name.removeSuffix(".$ext")
        NameDialog(stringResource(R.string.rename), base, stringResource(R.string.rename), { renomearDe.value = null }) { nome ->
            renomearDe.value = null
            val novo = if (ext.isEmpty()) nome else "$nome.$ext"
            // If the name is unchanged, nothing happens: there is no rename and no reload.
            if (novo != e.name) {
                // de and para are both inside relDir, so only the name changes.
                val de = join(relDir, e.name)
                val para = join(relDir, novo)
                // Pins.rename runs only after a successful rename, so a pin follows the entry to
                // its new path. operacao bumps recarga either way.
                operacao(scope, ctx, recarga, { vault.rename(de, para) }) { Pins.rename(ctx, vault.id, de, para) }
            }
        }
    }
    // The name stays the same and only the folder changes, to destino. MoveDialog never confirms a
    // destino equal to relDir.
    moverDe.value?.let { e ->
        MoveDialog(vault, e, relDir, { moverDe.value = null }) { destino ->
            moverDe.value = null
            val de = join(relDir, e.name)
            val para = join(destino, e.name)
            operacao(scope, ctx, recarga, { vault.rename(de, para) }) { Pins.rename(ctx, vault.id, de, para) }
        }
    }
    // Confirming sends the entry to the trash with vault.trash. The confirm text differs for
    // folders and files.
    excluirDe.value?.let { e ->
        AlertDialog(
            onDismissRequest = { excluirDe.value = null },
            title = { Text(DisplayName.of(e.name, e.isDir).name) },
            text = { Text(stringResource(if (e.isDir) R.string.trash_folder_confirm else R.string.trash_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    excluirDe.value = null
                    val rel = join(relDir, e.name)
                    operacao(scope, ctx, recarga, { vault.trash(rel) }) {
                        // What is in the trash is neither pinned nor recent any more.
                        Pins.forget(ctx, vault.id, rel)
                        // Pins.forget and Recents.forget run only when vault.trash succeeded, so a
                        // failed trash keeps the pin and the recent entry.
                        Recents.forget(ctx, vault.id, rel)
                    }
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = { TextButton(onClick = { excluirDe.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // Releasing does not go through operacao. Its outcome comes back as a result code, not an
    // exception, and a Toast is shown only when the outcome is not Done.
    liberarDe.value?.let { e ->
        AlertDialog(
            onDismissRequest = { liberarDe.value = null },
            title = { Text(stringResource(R.string.cloud_release)) },
            text = { Text(stringResource(R.string.cloud_release_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    liberarDe.value = null
                    val rel = join(relDir, e.name)
                    scope.launch {
                        // Whatever cloudSafe returns, only its code is used, and releaseOutcome
                        // turns that code into an outcome.
                        val r = cloudSafe({ CloudFileResult("internal") }) { Cloud.release(ctx, vault, rel) }
                        val o = CloudOnDemand.releaseOutcome(r.code)
                        if (o != CloudOnDemand.Outcome.Done) Toast.makeText(ctx, cloudFileText(ctx, o), Toast.LENGTH_LONG).show()
                        // The list is reloaded after every outcome, so the row shows the file's
                        // current cloud state.
                        recarga.intValue++
                    }
                }) { Text(stringResource(R.string.cloud_release)) }
            },
            dismissButton = { TextButton(onClick = { liberarDe.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // Confirming starts baixaNuvem with this entry. Cancel or dismiss drops the entry and
    // downloads nothing.
    perguntaTarifada.value?.let { e ->
        AlertDialog(
            onDismissRequest = { perguntaTarifada.value = null },
            title = { Text(stringResource(R.string.cloud_fetch_metered_title)) },
            text = { Text(stringResource(R.string.cloud_fetch_metered_body)) },
            confirmButton = {
                TextButton(onClick = {
                    perguntaTarifada.value = null
                    baixaNuvem(ctx, vault, relDir, scope, baixando, opBaixar, recarga, onNewNote, onOpenFile, e)
                }) { Text(stringResource(R.string.cloud_fetch_download)) }
            },
            dismissButton = { TextButton(onClick = { perguntaTarifada.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // An empty onDismissRequest keeps back presses and outside taps from closing this dialog.
    // Cancel passes opBaixar to Cloud.cancel, and it does nothing while opBaixar is still null.
    baixando.value?.let { e ->
        // The download can only be cancelled, not dismissed.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.cloud_fetching)) },
            text = { Text(DisplayName.of(e.name, e.isDir).name) },
            confirmButton = {
                TextButton(onClick = { opBaixar.value?.let { Cloud.cancel(it) } }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/** Roda uma operação de arquivo: [depois] no sucesso, um Toast na falha, e recarrega nos dois. */
private fun operacao(
    scope: CoroutineScope,
    ctx: Context,
    recarga: MutableIntState,
    acao: suspend () -> Unit,
    depois: () -> Unit,
) {
    // The action, then depois or the Toast, then the bump all run in order in one coroutine.
    scope.launch {
        runCatching { acao() }
            .onSuccess { depois() }
            .onFailure { Toast.makeText(ctx, fileOpError(ctx, it), Toast.LENGTH_LONG).show() }
        // The folder is listed again after success and after failure alike.
        recarga.intValue++
    }
}

/** Entrega um pedido à atividade (os mesmos do extra "abrir"). */
private fun pede(ctx: Context, pedido: String) {
    // The walk starts at ctx and steps through the baseContext of each ContextWrapper. It ends at
    // the first context that is not a wrapper, and it takes the first MainActivity it finds.
    val activity = generateSequence(ctx) { (it as? ContextWrapper)?.baseContext }
        .firstOrNull { it is MainActivity } as? MainActivity
    // When no MainActivity is found in the chain, the request is dropped without notice.
    activity?.pedido?.value = pedido
}

/** Um nome numa linha; confirmar só com algo digitado, e sem barra (um nome, não um caminho). */
@Composable
private fun NameDialog(
    title: String,
    initial: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // initial is read only when the dialog enters the composition, so a later change to it does
    // not reset the typed text.
    var nome by remember { mutableStateOf(initial) }
    // The check runs on the raw text, but onConfirm gets it trimmed. For example, "  Plano " gives
    // "Plano", and a name made only of spaces is blank, so the button stays off.
    val valido = nome.isNotBlank() && '/' !in nome
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(nome, { nome = it }, singleLine = true, modifier = Modifier.fillMaxWidth()) },
        confirmButton = { TextButton(onClick = { onConfirm(nome.trim()) }, enabled = valido) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Nome e frase-senha (duas vezes) de uma nota sigilosa nova. */
@Composable
private fun SecureNoteDialog(onDismiss: () -> Unit, onConfirm: (String, String) -> Unit) {
    var nome by remember { mutableStateOf("") }
    var senha by remember { mutableStateOf("") }
    var repete by remember { mutableStateOf("") }
    // The mismatch is flagged only once the repeat field has text, so an untouched field is not
    // shown as an error.
    val difere = repete.isNotEmpty() && repete != senha
    val senhaOpcoes = KeyboardOptions(keyboardType = KeyboardType.Password)
    // Create needs a name that is not blank and has no slash, and a passphrase that is not empty
    // and equal to its repetition. Only the name is trimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.new_secure)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.secure_new_explain), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(nome, { nome = it }, label = { Text(stringResource(R.string.secure_new_name)) }, singleLine = true)
                OutlinedTextField(
                    senha, { senha = it }, label = { Text(stringResource(R.string.secure_passphrase)) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), keyboardOptions = senhaOpcoes,
                )
                OutlinedTextField(
                    repete, { repete = it }, label = { Text(stringResource(R.string.secure_repeat)) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), keyboardOptions = senhaOpcoes, isError = difere,
                    supportingText = if (difere) { { Text(stringResource(R.string.secure_mismatch)) } } else null,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(nome.trim(), senha) },
                enabled = nome.isNotBlank() && '/' !in nome && senha.isNotEmpty() && senha == repete,
            ) { Text(stringResource(R.string.create)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Escolha do modelo e nome da nota nova. */
@Composable
private fun TemplatePickDialog(vault: Vault, onDismiss: () -> Unit, onPick: (Template, String) -> Unit) {
    // null means the templates are still loading, and then neither the list nor the name field is
    // shown. A failed read counts as an empty list, which shows the no-templates text.
    var modelos by remember { mutableStateOf<List<Template>?>(null) }
    // The selection is stored as a key, and the Template is looked up again on each composition.
    // Create stays off until a key matches a loaded template.
    val escolhidoKey = remember { mutableStateOf("") }
    var nome by remember { mutableStateOf("") }
    LaunchedEffect(vault) { modelos = runCatching { vault.templates() }.getOrDefault(emptyList()) }
    val escolhido = modelos?.firstOrNull { it.key == escolhidoKey.value }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.from_template)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val lista = modelos
                if (lista != null && lista.isEmpty()) {
                    Text(stringResource(R.string.no_templates))
                } else if (lista != null) {
                    // The template list is capped at 280 dp and scrolls inside the dialog, so the
                    // name field below stays in view.
                    Column(Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState())) {
                        for (t in lista) {
                            Row(
                                Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(
                                    selected = t.key == escolhidoKey.value,
                                    role = Role.RadioButton,
                                    onClick = TemplateDialogSelectAction(t, escolhidoKey),
                                ),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // onClick is null, so the selectable row is the only click target
                                // and accessibility reads the row as one radio button.
                                RadioButton(selected = t.key == escolhidoKey.value, onClick = null)
                                Column(Modifier.padding(start = 12.dp)) {
                                    Text(t.name)
                                    if (t.description.isNotEmpty()) {
                                        Text(t.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                }
                            }
                        }
                    }
                    OutlinedTextField(nome, { nome = it }, label = { Text(stringResource(R.string.note_name)) }, singleLine = true)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { escolhido?.let { onPick(it, nome.trim()) } },
                enabled = escolhido != null && nome.isNotBlank() && '/' !in nome,
            ) { Text(stringResource(R.string.create)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/**
 * Escolhe a pasta de destino de [entry], navegando a partir da raiz. A própria entrada (quando é
 * pasta) não aparece como destino, e mover para onde ela já está fica desligado.
 */
@Composable
private fun MoveDialog(vault: Vault, entry: Entry, relDir: String, onDismiss: () -> Unit, onMove: (String) -> Unit) {
    // The browse always starts at the root, whatever relDir is.
    var dir by remember { mutableStateOf("") }
    var pastas by remember { mutableStateOf<List<String>>(emptyList()) }
    // The entry's own path is kept out of the list. Navigation only goes through listed folders,
    // so its subfolders cannot be reached either.
    val origem = join(relDir, entry.name)
    // The list is loaded again for each dir. Packages are excluded, and a failed listing shows no
    // folders.
    LaunchedEffect(dir) {
        pastas = runCatching { vault.list(dir) }.getOrDefault(emptyList())
            .filter { it.isDir && !DisplayName.isPackage(it.name) && join(dir, it.name) != origem }
            .map { it.name }
            .sortedWith(NaturalOrder)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.move_to)) },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                // Where the dialog is now; at the root, the space itself.
                Text(
                    if (dir.isEmpty()) "/" else dir,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // ".." is shown everywhere except at the root. It goes one level up, so "a/b"
                // becomes "a" and "a" becomes "" (the root).
                if (dir.isNotEmpty()) {
                    ListItem(
                        headlineContent = { Text("..") },
                        leadingContent = { Icon(painterResource(R.drawable.tb_folder_up), contentDescription = null) },
                        modifier = Modifier.clickable { dir = dir.substringBeforeLast('/', "") },
                    )
                }
                // Tapping a folder goes into it, and "move here" is off only while dir equals
                // relDir.
                for (p in pastas) {
                    ListItem(
                        headlineContent = { Text(p) },
                        leadingContent = { Icon(painterResource(R.drawable.tb_folder_open), contentDescription = null) },
                        modifier = Modifier.clickable { dir = join(dir, p) },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onMove(dir) }, enabled = dir != relDir) { Text(stringResource(R.string.move_here)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
