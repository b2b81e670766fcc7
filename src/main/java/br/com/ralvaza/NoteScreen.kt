/*
 * The note screen, for an existing note (Screen.Note) and for a new one (Screen.NewNote). Tab 0
 * edits the Markdown in MarkdownEditor and tab 1 reads the note as HTML in a WebView with the
 * app's page style and fonts; the top bar switches between them, saving the position each time.
 * Saves go through EditorDisk, which writes against the last text known to be on disk. A new note
 * has no file until its first non-blank save, which creates it under its stamp name; leaving the
 * editor or the screen then names it (NoteNameApplier), and a new note left blank is deleted. Edits
 * made elsewhere (properties, templates, sync) arrive through ExternalEdits and are merged in. The
 * sheets and dialogs of the top bar (connections, properties, templates, share) and the attachment
 * tools (image, camera, scan) are wired here.
 */
package br.com.ralvaza

import android.text.TextUtils
import android.view.GestureDetector
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Tela da nota. Nota existente: [relPath], rolando até [anchor]; nota nova: [relPath] vazio, com a
 * pasta [newContentDir], a chave de sessão [newContentKey] e o nome inicial [initialTitle].
 * [onRecord] grava áudio para a nota do caminho dado (a ferramenta "audio"); [onBack2] recebe o
 * caminho que fica depois de resolver uma cópia em conflito.
 */
@Composable
fun NoteScreen(
    vault: Vault,
    relPath: String,
    anchor: String,
    style: PageStyle,
    onBack: () -> Unit,
    onWikiLink: (String, String) -> Unit,
    onOpenFile: (String) -> Unit,
    onOpenTag: (String) -> Unit,
    forceEdit: Boolean = false,
    findQuery: String = "",
    newContentDir: String? = null,
    newContentKey: String? = null,
    onChanged: () -> Unit,
    initialTitle: String = "",
    onRecord: (String) -> Unit,
    onBack2: (String) -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val novo = newContentKey != null
    // One key per screen: it names this editor in EditingNow and reloads the link targets.
    val session = rememberSaveable { newContentKey ?: UUID.randomUUID().toString() }
    val rel = rememberSaveable { mutableStateOf(relPath) }
    val pasta = remember { newContentDir ?: relPath.substringBeforeLast('/', "") }
    val ext = remember { if (novo) "md" else relPath.substringAfterLast('/').substringAfterLast('.', "") }
    val carimbo = rememberSaveable { NoteName.stamp(LocalDateTime.now()) }
    // Notes inside a package (board, notebook…) belong to it and keep their names.
    val emPacote = remember { pasta.split('/').any { DisplayName.isPackage(it) } }
    val aba = rememberSaveable {
        mutableIntStateOf(if (forceEdit || novo || AppSettingsStore.current.openInEdit) 0 else 1)
    }
    val barras = remember { mutableStateOf(ReadingBars.State()) }
    val dadosConexoes = remember { mutableStateOf<NoteConnections?>(null) }
    val conexoes = rememberSaveable { mutableStateOf(false) }
    val escolhendoEnvio = remember { mutableStateOf(false) }
    val buscando = rememberSaveable { mutableStateOf(findQuery.isNotEmpty()) }
    val editor = rememberEditorState(session)
    // A note with no file yet starts empty; an existing one is null until read.
    val nota = remember { mutableStateOf(if (rel.value.isEmpty()) OpenNote("", "") else null) }
    val erro = remember { mutableStateOf<String?>(null) }
    val leitor = remember { ViewRef<WebView>() }
    val trava = remember { Mutex() }
    // A name given by the caller is the user's: it is applied and the first line no longer names the note.
    val nomeEditado = rememberSaveable { mutableStateOf(initialTitle.isNotEmpty()) }
    val nomeDono = rememberSaveable { mutableStateOf(initialTitle.isNotEmpty()) }
    val nomeCampo = rememberSaveable {
        mutableStateOf(initialTitle.ifEmpty { relPath.substringAfterLast('/').substringBeforeLast('.') })
    }
    val criadaAqui = rememberSaveable { mutableStateOf(false) }
    // No file on disk yet: a new note, or a link to a note that does not exist.
    val semArquivo = rememberSaveable { mutableStateOf(rel.value.isEmpty()) }
    val salvo = remember { AtomicReference("") }
    val recargaHtml = remember { mutableIntStateOf(0) }
    val html = remember { mutableStateOf<String?>(null) }
    val carregado = remember { ViewRef<String>() }
    val vizinhos = remember { mutableStateOf<DailyNeighbors?>(null) }
    val linkPendente = rememberSaveable { mutableStateOf("") }
    val propriedades = remember { mutableStateOf(false) }
    val escolhendoModelo = remember { mutableStateOf(false) }
    val camposDoModelo = remember { mutableStateOf<PendingTemplate?>(null) }
    val impressao = remember { ViewRef<WebView>() }
    val aoMudar = rememberUpdatedState(onChanged)
    val aoGravar = rememberUpdatedState(onRecord)
    val onFilesChanged = remember { { aoMudar.value() } }

    // Where the note is written: its path, or for a new note the stamp name in its folder.
    val alvo = rel.value.ifEmpty { join(pasta, "$carimbo.md") }
    val writeKey = vault.writeKey(alvo)

    val disk = remember {
        EditorDisk(
            vault,
            { rel.value.ifEmpty { join(pasta, "$carimbo.md") } },
            { vault.writeKey(rel.value.ifEmpty { join(pasta, "$carimbo.md") }) },
            { nota.value?.meta.orEmpty() },
            { if (aba.intValue == 0) editor.field else null },
            { nota.value?.text },
            { t -> nota.value = nota.value?.copy(text = t) },
            { copia -> Toast.makeText(ctx, cloudConflictsText(ctx, listOf(copia)), Toast.LENGTH_LONG).show() },
        )
    }
    // A note without a file is created by its first save that has text; until then nothing is
    // written.
    val grava: suspend (String) -> Unit = remember {
        val tarefa = SaveEditorTask(disk)
        val f: suspend (String) -> Unit = grava@{ t ->
            val criando = semArquivo.value
            if (criando && t.isBlank()) return@grava
            tarefa(t)
            if (criando) withContext(Dispatchers.Main) {
                val criada = rel.value.ifEmpty { join(pasta, "$carimbo.md") }
                rel.value = criada
                semArquivo.value = false
                criadaAqui.value = true
                NoteSessions.created(criada)
                Recents.add(ctx, vault.id, criada)
                aoMudar.value()
            }
        }
        f
    }

    // Reads the note once; a new note has nothing to read, and a link to a missing note opens it
    // empty in the editor, to be created there.
    LaunchedEffect(Unit) {
        val r = rel.value
        if (semArquivo.value || isNote(r) && withContext(Dispatchers.IO) { vault.file(r) } == null) {
            semArquivo.value = true
            if (nota.value == null) nota.value = OpenNote("", "")
            aba.intValue = 0
            return@LaunchedEffect
        }
        NoteWrites.await(vault.writeKey(r))
        runCatching { vault.read(r) }
            .onSuccess { n ->
                disk.base.set(n.text)
                salvo.set(n.text)
                nota.value = n
                Recents.add(ctx, vault.id, r)
            }
            .onFailure { e ->
                erro.value = if (e is NoteTooLargeException) ctx.getString(R.string.note_too_large)
                else coreErrorText(ctx, e.message ?: e.toString())
            }
    }
    // Edits from outside the editor: merged into the open text, and the reading is redrawn.
    val revision = ExternalEdits.revs.collectAsState().value[writeKey] ?: 0
    LaunchedEffect(writeKey, revision) {
        if (revision == 0 || nota.value == null) return@LaunchedEffect
        disk.refresh { fresh -> nota.value = nota.value?.copy(meta = fresh) }
        if (aba.intValue == 1) recargaHtml.intValue++
    }
    // The reading is rendered from the file, after this note's pending write lands.
    val largura = LocalConfiguration.current.screenWidthDp
    val densidade = LocalDensity.current.density
    LaunchedEffect(rel.value, aba.intValue, style, recargaHtml.intValue, largura) {
        val r = rel.value
        if (aba.intValue != 1 || r.isEmpty()) return@LaunchedEffect
        flushAndAwaitNote(vault.writeKey(r))
        html.value = runCatching { vault.html(r, style, largura - 32, densidade) }
            .getOrElse { "<p>${TextUtils.htmlEncode(it.message.toString())}</p>" }
        vizinhos.value = runCatching { vault.dailyNeighbors(r) }.getOrNull()
    }
    // Only an open editor counts as editing the note.
    LaunchedEffect(aba.intValue, rel.value) {
        EditingNow.set(session, if (aba.intValue == 0) rel.value else "")
    }
    DisposableEffect(writeKey) {
        NoteSessions.open(writeKey)
        onDispose { NoteSessions.close(writeKey) }
    }
    // A new field takes the caret saved for the note.
    LaunchedEffect(editor.fieldGen) {
        val campo = editor.field ?: return@LaunchedEffect
        val c = NotePositions.get(ctx, vault.id, rel.value)?.cursor ?: return@LaunchedEffect
        if (c in 0..campo.text.length) {
            campo.setSelection(c)
            campo.post { campo.bringPointIntoView(c) }
        }
    }
    // An attachment made while the field was away goes in once it is back.
    LaunchedEffect(linkPendente.value, editor.fieldGen, aba.intValue) {
        val link = linkPendente.value
        val campo = editor.field
        if (link.isNotEmpty() && campo != null && aba.intValue == 0) {
            MarkdownActions.insert(campo, link)
            linkPendente.value = ""
        }
    }

    val guardaAtual = rememberUpdatedState { guardaPosicao(editor, leitor, rel, nota, erro, aba, ctx, vault) }
    val gravaAtual = rememberUpdatedState { NoteWrites.flush(writeKey) }
    val aplicaAtual = rememberUpdatedState<suspend () -> Unit> {
        aplicaNome(trava, emPacote, novo, vault, pasta, ext, rel, nomeEditado, carimbo, nomeDono, nomeCampo, nota, ctx, onFilesChanged)
    }
    val dono = LocalLifecycleOwner.current
    // Going to the background writes the pending change at once.
    DisposableEffect(dono) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_STOP) gravaAtual.value() }
        dono.lifecycle.addObserver(obs)
        ObserverDisposable(dono, obs, gravaAtual)
    }
    // Pausing keeps the position, as a mode switch does.
    DisposableEffect(dono) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_PAUSE) guardaAtual.value() }
        dono.lifecycle.addObserver(obs)
        removeObserverOnDispose(dono, obs)
    }
    DisposableEffect(Unit) {
        finishNoteOnDispose(session, guardaAtual, rel, criadaAqui, nota, vault, ctx, onFilesChanged, aplicaAtual)
    }
    DisposableEffect(Unit) { onDispose { impressao.value?.destroy() } }

    // Attachment tools: the picked or captured file goes into the vault next to the note.
    val escolheImagem = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { attachImageFromUri(ctx, uri, rel, pasta, carimbo, vault, editor) }
    }
    val fotoAtual = remember { ViewRef<File>() }
    val tiraFoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val foto = fotoAtual.value ?: return@rememberLauncherForActivityResult
        fotoAtual.value = null
        if (ok) scope.launch { NoteScreenTakePhoto(foto, rel, pasta, carimbo, vault, linkPendente, ctx).run() }
        else foto.delete()
    }
    val digitaliza = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { r ->
        val paginas = DocumentScan.pages(r.data)
        if (paginas.isNotEmpty()) scope.launch { attachScannedPages(rel, pasta, carimbo, ctx, vault, paginas, linkPendente) }
    }
    val anexos = remember(ctx) {
        listOf(
            EditorTool("image", R.drawable.tb_photo, ctx.getString(R.string.fmt_image)) { escolheImagem.launch("image/*") },
            EditorTool("camera", R.drawable.tb_camera, ctx.getString(R.string.fmt_camera)) {
                val foto = CameraCapture.tempFile(ctx.cacheDir, LocalDateTime.now())
                fotoAtual.value = foto
                runCatching { tiraFoto.launch(FileProvider.getUriForFile(ctx, NoteShare.authority(ctx), foto)) }
                    .onFailure { Toast.makeText(ctx, R.string.camera_unavailable, Toast.LENGTH_SHORT).show() }
            },
        ) + (if (AppSettingsStore.current.enabled(Feature.Audio)) listOf(
            EditorTool("audio", R.drawable.tb_microphone, ctx.getString(R.string.fmt_record_here)) { aoGravar.value(rel.value) },
        ) else emptyList()) + if (DocumentScan.available(ctx)) listOf(
            EditorTool("scan", R.drawable.tb_scan, ctx.getString(R.string.fmt_scan)) {
                DocumentScan.start(
                    ctx,
                    { s -> digitaliza.launch(IntentSenderRequest.Builder(s).build()) },
                    { Toast.makeText(ctx, R.string.scan_unavailable, Toast.LENGTH_SHORT).show() },
                )
            },
        ) else emptyList()
    }
    val alvosLink = rememberLinkTargets(vault, session, rel.value, pasta)
    val tags by produceState(emptyList<String>(), vault) {
        value = runCatching { NoteScreenTagTree(vault)() }.getOrDefault(emptyList())
    }
    val titulos = remember { LinkHeadingsTask(vault, rel) }
    val paraMarkdown = remember { HtmlToMarkdownTask(vault) }

    Scaffold(
        topBar = {
            NoteScreenTopBar(
                aba, barras, rel, onBack, dadosConexoes, conexoes, escolhendoEnvio, buscando, editor,
                nota, erro, ctx, vault, leitor, scope, trava, emPacote, novo, nomeEditado, nomeDono,
                nomeCampo, carimbo, pasta, ext, onFilesChanged,
            )()
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).consumeWindowInsets(pad).imePadding()) {
            if (rel.value.isNotEmpty()) ConflictCopyBar(vault, rel.value, conflictResolver(writeKey), onResolved = onBack2)
            val aberta = nota.value
            val falha = erro.value
            when {
                falha != null -> ErrorScreen(falha)
                aberta == null -> LoadingScreen()
                aba.intValue == 0 -> {
                    if (!emPacote) NomeDaNota(nomeCampo, ext) {
                        nomeCampo.value = it
                        nomeEditado.value = true
                        nomeDono.value = true
                    }
                    if (buscando.value) FindBar(editor, findQuery) { buscando.value = false }
                    MarkdownEditor(
                        text = aberta.text,
                        dark = style.dark,
                        relPath = writeKey,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        focusOnOpen = forceEdit || novo,
                        state = editor,
                        onText = { t -> nota.value = nota.value?.copy(text = t) },
                        onSaveRequest = grava,
                        linkTargets = alvosLink,
                        tags = tags,
                        headings = titulos::invoke,
                        htmlToMarkdown = paraMarkdown::invoke,
                        extraTools = anexos,
                    )
                }
                else -> {
                    AndroidView(
                        factory = { c ->
                            WebView(c).apply {
                                setBackgroundColor(style.background)
                                settings.textZoom = AppSettingsStore.webTextZoom(c)
                                // The outline jumps to a heading with NoteConnections.scrollScript.
                                settings.javaScriptEnabled = true
                                webViewClient = NoteReaderClient(
                                    scope, onWikiLink, onOpenFile, vault, rel, salvo, nota, recargaHtml, c, findQuery,
                                )
                                val gestos = GestureDetector(c, NoteGestureListener(editor, leitor, rel, nota, erro, aba, ctx, vault))
                                setOnTouchListener { _, ev -> gestos.onTouchEvent(ev); false }
                                setOnScrollChangeListener { _, _, y, _, antes ->
                                    barras.value = ReadingBars.onScroll(barras.value, y - antes)
                                }
                                leitor.value = this
                            }
                        },
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        onRelease = { wv ->
                            // Leaving the screen while reading keeps the place; a switch to the
                            // editor has kept it already.
                            if (aba.intValue == 1) guardaAtual.value()
                            if (leitor.value === wv) leitor.value = null
                            carregado.value = null
                            barras.value = ReadingBars.State()
                            wv.destroy()
                        },
                        update = { wv ->
                            val pagina = html.value
                            if (pagina != null && pagina != carregado.value) {
                                // The client scrolls back once the page is up: a redraw keeps the
                                // place it had, a first load goes to the saved one unless an anchor
                                // is asked for.
                                val primeira = carregado.value == null
                                wv.tag = when {
                                    !primeira -> ScrollFraction.of(
                                        wv.scrollY, (wv.contentHeight * wv.resources.displayMetrics.density).toInt(),
                                    )
                                    anchor.isEmpty() -> NotePositions.get(ctx, vault.id, rel.value)?.scroll
                                    else -> null
                                }
                                carregado.value = pagina
                                val ancora = if (primeira) anchor else ""
                                wv.loadDataWithBaseURL(noteBaseUrl(rel.value, ancora), pagina, "text/html", "UTF-8", null)
                            }
                        },
                    )
                    vizinhos.value?.let { DailyNavigation(it) { p -> onWikiLink(p, "") } }
                }
            }
        }
    }

    if (conexoes.value && rel.value.isNotEmpty()) {
        LaunchedEffect(rel.value) {
            dadosConexoes.value = runCatching { vault.connections(rel.value) }
                .getOrDefault(NoteConnections(emptyList(), emptyList(), emptyList(), emptyList()))
        }
        ConnectionsSheet(
            dadosConexoes.value,
            onDismiss = { conexoes.value = false },
            onHeading = { e ->
                conexoes.value = false
                if (aba.intValue == 0) {
                    editor.field?.let { campo ->
                        val o = NoteConnections.lineOffset(campo.text, e.line)
                        if (o >= 0) {
                            campo.requestFocus()
                            campo.setSelection(o)
                            campo.bringPointIntoView(o)
                        }
                    }
                } else leitor.value?.evaluateJavascript(NoteConnections.scrollScript(e.line), null)
            },
            onTag = { t -> conexoes.value = false; onOpenTag(t) },
            onOpen = { p -> conexoes.value = false; if (isNote(p)) onWikiLink(p, "") else onOpenFile(p) },
            onProperties = { conexoes.value = false; propriedades.value = true },
            onTemplate = { conexoes.value = false; escolhendoModelo.value = true },
            onShare = { conexoes.value = false; escolhendoEnvio.value = true },
        )
    }
    if (propriedades.value && rel.value.isNotEmpty()) {
        PropsDialog(
            vault, rel.value,
            onDismiss = { propriedades.value = false },
            // The editor and the reading pick the new front matter up as an external edit.
            onSaved = { propriedades.value = false; ExternalEdits.changed(writeKey) },
        )
    }
    if (escolhendoModelo.value) {
        TemplateDialog(
            vault,
            onDismiss = { escolhendoModelo.value = false },
            onPick = { m ->
                escolhendoModelo.value = false
                scope.launch { carregarCampos(vault, m, rel, ctx, camposDoModelo) }
            },
        )
    }
    camposDoModelo.value?.let { p ->
        TemplateFieldsDialog(
            p.fields,
            onDismiss = { camposDoModelo.value = null },
            onConfirm = { respostas ->
                camposDoModelo.value = null
                scope.launch { aplicaModelo(vault, rel, ctx, p.key, respostas) }
            },
        )
    }
    if (escolhendoEnvio.value) {
        EscolhaDeEnvio(
            onDismiss = { escolhendoEnvio.value = false },
            onText = {
                escolhendoEnvio.value = false
                val corpo = NoteShare.body(nota.value?.text.orEmpty())
                if (corpo.isBlank()) Toast.makeText(ctx, R.string.share_empty, Toast.LENGTH_SHORT).show()
                else runCatching { NoteShare.sendText(ctx, rel.value, corpo) }
                    .onFailure { Toast.makeText(ctx, R.string.share_failed, Toast.LENGTH_SHORT).show() }
            },
            onPdf = {
                escolhendoEnvio.value = false
                scope.launch {
                    val r = rel.value
                    flushAndAwaitNote(vault.writeKey(r))
                    val ok = runCatching {
                        NotePdf.share(ctx, r, vault.html(r, NotePdf.PAGE, NotePdf.WIDTH_DP, NotePdf.DENSITY))
                    }.getOrDefault(false)
                    if (!ok) Toast.makeText(ctx, R.string.share_failed, Toast.LENGTH_SHORT).show()
                }
            },
            onPrint = {
                escolhendoEnvio.value = false
                scope.launch {
                    val r = rel.value
                    flushAndAwaitNote(vault.writeKey(r))
                    runCatching { vault.html(r, NotePdf.PAGE, NotePdf.WIDTH_DP, NotePdf.DENSITY) }
                        .onSuccess { h ->
                            // The print WebView lives until the next print or until the screen goes.
                            NotePdf.printDialog(ctx, r, h) { wv -> impressao.value?.destroy(); impressao.value = wv }
                        }
                        .onFailure { Toast.makeText(ctx, R.string.share_failed, Toast.LENGTH_SHORT).show() }
                }
            },
        )
    }
}

/** Campo do nome da nota, com a extensão mostrada depois do nome e fora do alcance do cursor. */
@Composable
private fun NomeDaNota(nome: androidx.compose.runtime.MutableState<String>, ext: String, onChange: (String) -> Unit) {
    val corSufixo = MaterialTheme.colorScheme.onSurfaceVariant
    val sufixo = remember(ext, corSufixo) {
        VisualTransformation { t ->
            TransformedText(
                buildAnnotatedString {
                    append(t)
                    if (ext.isNotEmpty()) withStyle(SpanStyle(color = corSufixo)) { append(".$ext") }
                },
                SufixoOffsetMapping(t),
            )
        }
    }
    TextField(
        value = nome.value,
        onValueChange = { onChange(it.replace("\n", "")) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text(stringResource(R.string.note_name)) },
        visualTransformation = sufixo,
        textStyle = MaterialTheme.typography.titleMedium,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
        ),
    )
}

/** Como compartilhar a nota: texto, PDF ou impressão. */
@Composable
private fun EscolhaDeEnvio(onDismiss: () -> Unit, onText: () -> Unit, onPdf: () -> Unit, onPrint: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.share_label)) },
        text = {
            Column {
                TextButton(onClick = onText) { Text(stringResource(R.string.share_as_text)) }
                TextButton(onClick = onPdf) { Text(stringResource(R.string.share_as_pdf)) }
                TextButton(onClick = onPrint) { Text(stringResource(R.string.cloud_kit_pdf)) }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
