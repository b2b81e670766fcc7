/*
 * Shows vault files that are not notes: images, PDFs, CSV/TSV tables, record attachments and
 * source text, plus helpers that classify a file by extension and hand it to another app. Every
 * screen shares ViewerBar for its top bar and loads its content in a LaunchedEffect keyed on the
 * file, so switching files resets state and shows a loading or error view until data arrives. The
 * image screen decodes a downsampled bitmap on the IO dispatcher and applies zoom and pan at draw
 * time. The PDF screen keeps one PdfRenderer per file, serialises page rendering through a shared
 * Mutex and closes the renderer on dispose. The code screen switches between rendered HTML and the
 * editor, first draining queued writes from NoteWrites and reacting to ExternalEdits revisions.
 */
package br.com.ralvaza

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** Viewers for vault files other than notes: images, PDFs, tables and code. */

/** Largest file, in bytes, that the code screen offers to edit. */
private const val EDIT_LIMIT = 1L shl 20

/** The document kind of [name], by extension; unknown extensions fall back to the core's
 *  language detection, which marks them as code. */
fun fileKind(name: String): FileKind =
    when (name.substringAfterLast('.', "").lowercase()) {
        "md", "markdown" -> FileKind.Note
        "canvas" -> FileKind.Canvas
        "lnc", "lnh", "lns" -> FileKind.Desktop
        "lne" -> FileKind.Secure
        "lnq" -> FileKind.Base
        "png", "jpg", "jpeg", "gif", "webp", "bmp" -> FileKind.Image
        "mp3", "m4a", "aac", "wav", "ogg", "oga", "opus", "flac" -> FileKind.Audio
        "csv", "tsv" -> FileKind.Table
        "pdf" -> FileKind.Pdf
        "txt", "log" -> FileKind.Code
        else -> when {
            // A name with no dot, such as "Makefile", yields an empty extension and lands here.
            // Only the last path segment goes to the core. If the native call throws, runCatching
            // turns that into an empty string, so the file counts as Other instead of crashing the
            // caller.
            runCatching { Native.fileLanguage(name.substringAfterLast('/')) }.getOrDefault("").isNotEmpty() -> FileKind.Code
            else -> FileKind.Other }
    }

/** Hand [file] to any installed app that accepts its type. */
fun openWith(ctx: Context, file: File) {
    // Looks up the lowercased extension, so "PHOTO.JPG" matches like "photo.jpg". When the type is
    // unknown, the generic binary type still gives the chooser something to match.
    val mime = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(file.extension.lowercase())
        ?: "application/octet-stream"
    try {
        // getUriForFile throws IllegalArgumentException for paths the provider does not cover. The
        // second catch handles that case.
        val uri = FileProvider.getUriForFile(ctx, NoteShare.authority(ctx), file)
        // Wrapping the intent in a chooser with no title shows the app picker each time. The read
        // flag lets the chosen app open the content URI without storage permission.
        ctx.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                null,
            ),
        )
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(ctx, ctx.getString(R.string.no_app_opens), Toast.LENGTH_SHORT).show()
    } catch (_: IllegalArgumentException) {
        // FileProvider cannot expose this path (outside every <paths>) - still no crash.
        Toast.makeText(ctx, ctx.getString(R.string.cannot_show), Toast.LENGTH_SHORT).show()
    }
}

/** Chrome shared by the viewers: file name, back, "open with". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ViewerBar(
    title: String,
    file: File,
    onBack: () -> Unit,
    showOpenWith: Boolean = true,
    extra: @Composable RowScope.() -> Unit = {},
) {
    // The context is read during composition because the onClick lambda runs outside composition,
    // where LocalContext cannot be read.
    val ctx = LocalContext.current
    TopAppBar(
        title = { DisplayTitle(title) },
        navigationIcon = { BackAction(onBack) },
        actions = {
            extra()
            if (showOpenWith) {
                // Callers turn this off while the file is being edited, as CodeScreen does, so an
                // external app is not opened on content that may not be saved yet.
                TextButton(onClick = { openWith(ctx, file) }) { Text(stringResource(R.string.open_with)) }
            }
        },
    )
}

// ── Image viewer ── BitmapFactory samples to screen width, decoded off the main thread;
// gestures zoom and pan the image.

@Composable
fun ImageScreen(file: File, onBack: () -> Unit) {
    // Screen width in pixels, the target for bitmap sampling; for example, 411dp at density 2.625
    // gives about 1079px. It changes on rotation, which restarts the decode effect below.
    val screenPx = with(LocalDensity.current) { LocalConfiguration.current.screenWidthDp.dp.roundToPx() }
    // All four states are keyed on the file, so opening another file drops the old bitmap, failure
    // flag and zoom.
    val bitmap = remember(file) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(file) { mutableStateOf(false) }
    val scale = remember(file) { mutableFloatStateOf(1f) }
    val pan = remember(file) { mutableStateOf(Offset.Zero) }
    LaunchedEffect(file, screenPx) {
        bitmap.value = withContext(Dispatchers.IO) { decodeSampled(file, screenPx) }
        // A null bitmap alone cannot tell loading from failure, so this flag is set only once the
        // decode has finished.
        failed.value = bitmap.value == null
    }
    Scaffold(
        topBar = { ViewerBar(file.name, file, onBack) },
    ) { pad ->
        val gestures = remember(scale, pan) { imageGestures(scale, pan) }
        Box(Modifier.fillMaxSize().padding(pad).pointerInput(file, gestures), Alignment.Center) {
            val loaded = bitmap.value
            when {
                loaded != null -> Image(
                    loaded.asImageBitmap(), file.name,
                    Modifier.fillMaxSize().graphicsLayer {
                        // Scale and pan are read inside the graphicsLayer block, so gestures
                        // update the layer at draw time without recomposing the Image.
                        scaleX = scale.floatValue; scaleY = scale.floatValue
                        translationX = pan.value.x; translationY = pan.value.y
                    },
                )
                // This shows only after decoding returns null; until then the else branch keeps
                // the loading screen up.
                failed.value -> Text(stringResource(R.string.cannot_show), Modifier.padding(24.dp))
                else -> LoadingScreen()
            }
        }
    }
}

/** Largest power-of-two sample whose decode still covers [maxSide]px. */
fun decodeSampled(file: File, maxSide: Int): Bitmap? {
    // The bounds-only pass reads the header without allocating pixels. For a file that is not a
    // readable image, outWidth and outHeight stay non-positive and the function returns null.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    // Doubles the sample while the next size would still reach maxSide. Example: a 4000x3000 image
    // with maxSide 1080 gives 4000/2 = 2000 ≥ 1080, so sample becomes 2. Then 4000/4 = 1000 < 1080
    // stops the loop, and the decoded width is 2000.
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
    // The full decode can still return null, for instance on a corrupt body; ImageScreen treats
    // that as failure.
    return BitmapFactory.decodeFile(
        file.path, BitmapFactory.Options().apply { inSampleSize = sample },
    )
}

// ── PDF viewer ── the platform PdfRenderer, opened read-only; pages render under one lock.

@Composable
fun PdfScreen(file: File, onBack: () -> Unit) {
    val widthPx = with(LocalDensity.current) { LocalConfiguration.current.screenWidthDp.dp.roundToPx() }
    val renderer = remember(file) {
        // Any exception while opening the descriptor or parsing the PDF gives a null renderer,
        // which the scaffold shows as the cannot-show message.
        runCatching { ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY) }.getOrNull()
            ?.let { fd -> runCatching { PdfRenderer(fd) }.onFailure { runCatching { fd.close() } }.getOrNull() }
    }
    // PdfRenderer allows only one open page at a time, so every PdfPage shares this lock and
    // renders one page after another.
    val sync = remember(file) { Mutex() }
    // Runs when the screen leaves composition or the file changes. Closing the renderer also
    // releases the file descriptor it took over.
    DisposableEffect(renderer) { onDispose { renderer?.close() } }
    Scaffold(topBar = { ViewerBar(file.name, file, onBack) }) { pad ->
        if (renderer == null) {
            Box(Modifier.fillMaxSize().padding(pad), Alignment.Center) {
                Text(stringResource(R.string.cannot_show), Modifier.padding(24.dp))
            }
        } else LazyColumn(Modifier.fillMaxSize().padding(pad).background(Color.Gray)) {
            // One lazy item per page, so only pages near the viewport are composed and rendered.
            items(renderer.pageCount) { index ->
                PdfPage(widthPx, sync, renderer, index)
            }
        }
    }
}

// ── Table viewer ── CSV/TSV as a columnar grid; parsing lives in [Vault.delimited].

@Composable
fun TableScreen(vault: Vault, rel: String, file: File, onBack: () -> Unit) {
    val table = remember(rel) { mutableStateOf<DelimitedTable?>(null) }
    val failed = remember(rel) { mutableStateOf(false) }
    LaunchedEffect(rel) {
        // Any exception from parsing sets the failure flag, and the table state stays null.
        runCatching { vault.delimited(rel) }.onSuccess { table.value = it }.onFailure { failed.value = true }
    }
    Scaffold(topBar = { ViewerBar(file.name, file, onBack) }) { pad ->
        val loaded = table.value
        // Failure is checked first, because a failed load also leaves the table null and would
        // otherwise show the loading screen forever.
        when {
            failed.value -> Box(Modifier.fillMaxSize().padding(pad), Alignment.Center) {
                Text(stringResource(R.string.cannot_show), Modifier.padding(24.dp))
            }
            loaded == null -> Box(Modifier.padding(pad)) { LoadingScreen() }
            else -> {
                // One horizontal scroll state wraps the whole LazyColumn, so every row scrolls
                // sideways together and the columns stay aligned.
                val wide = rememberScrollState()
                LazyColumn(Modifier.fillMaxSize().padding(pad).horizontalScroll(wide)) {
                    // The first column holds row numbers: the header row puts the file's basename
                    // there, and data rows show a 1-based index, so rows[0] is labelled "1".
                    item { TableRow(listOf(file.name) + loaded.columns, header = true) }
                    items(loaded.rows.size) { index ->
                        TableRow(listOf("${index + 1}") + loaded.rows[index], header = false)
                    }
                    // When parsing stopped at the row cap, a footer names the cap so the user
                    // knows rows are missing.
                    if (loaded.truncated) item {
                        Text(
                            stringResource(R.string.table_truncated, loaded.rows.size),
                            Modifier.padding(12.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Each cell has a fixed width of 140dp, so columns line up across rows whatever their content. A
 * row with fewer cells simply ends sooner.
 */
@Composable
internal fun TableRow(cells: List<String>, header: Boolean) {
    androidx.compose.foundation.layout.Row {
        cells.forEach { cell ->
            // One line per cell, ellipsized, so a long value keeps the row short.
            Text(
                cell,
                Modifier
                    .width(140.dp)
                    .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                fontWeight = if (header) FontWeight.Bold else null,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun RecordFilesList(
    vault: Vault,
    relBundle: String,
    key: String,
    header: (@Composable () -> Unit)? = null,
    onOpen: (String) -> Unit,
) {
    // Keyed on bundle and key, so a different record starts again from an empty list.
    val files = remember(relBundle, key) { mutableStateOf<List<String>>(emptyList()) }
    LaunchedEffect(relBundle, key) {
        // Any exception while listing yields an empty list, which hides the whole section.
        files.value = runCatching { vault.recordFiles(relBundle, key) }.getOrDefault(emptyList())
    }
    // The list is empty while loading, after a failure or when there are no files, so nothing is
    // drawn in those cases.
    if (files.value.isEmpty()) return
    Column {
        if (header != null) header() else Text(
            stringResource(R.string.record_files),
            style = MaterialTheme.typography.labelLarge,
        )
        // Only the last path segment is shown, but a tap passes the full entry to onOpen.
        files.value.forEach { entry ->
            val name = entry.substringAfterLast('/')
            Text(
                name,
                Modifier.fillMaxWidth().clickable { onOpen(entry) }.padding(vertical = 6.dp),
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

// ── Code viewer ── source and text files, rendered as HTML or opened in the editor ──

@Composable
@Suppress("LongParameterList")
fun CodeScreen(
    vault: Vault,
    rel: String,
    file: File,
    page: PageStyle,
    startEditing: Boolean = false,
    readOnly: Boolean = false,
    drawingHint: Boolean = false,
    onBack: () -> Unit,
    onOpenAsCode: (String) -> Unit = {},
) {
    // Editing is offered only when the screen is not read-only and the file is within EDIT_LIMIT.
    val editable = remember(file, readOnly) { !readOnly && file.length() <= EDIT_LIMIT }
    // rememberSaveable keeps edit mode across configuration changes. The screen starts in edit
    // mode only when asked to and when the file is editable.
    val edit = rememberSaveable(rel) { mutableStateOf(startEditing && editable) }
    // Keyed on the page style as well, so a theme change clears the old HTML and the loading view
    // shows until the new render is ready.
    val html = remember(rel, page) { mutableStateOf<String?>(null) }
    val open = remember(rel) { mutableStateOf<OpenNote?>(null) }
    val readFailed = remember(rel) { mutableStateOf(false) }
    // The write key identifies this file both in the NoteWrites queue and in the ExternalEdits
    // revision map.
    val writeKey = vault.writeKey(rel)
    val editorState = rememberEditorState(rel)
    val ctx = LocalContext.current
    // Incrementing this counter is the only way the viewer branch re-renders without a change of
    // file, style or mode.
    val reloads = remember(rel) { mutableIntStateOf(0) }
    // Disk bridge for the editor; cloud conflicts are reported with a toast.
    val disk = remember(rel) {
        // The bridge is built once per file and given lambdas, not values, so it always reads the
        // current note, metadata and editor field. The field is handed over only while editing.
        EditorDisk(
            vault, { rel }, { writeKey },
            { open.value?.meta.orEmpty() },
            { if (edit.value) editorState.field else null },
            { open.value?.text },
            { t -> open.value = open.value?.copy(text = t) },
            { conflict ->
                Toast.makeText(ctx, cloudConflictsText(ctx, listOf(conflict)), Toast.LENGTH_LONG).show()
            },
        )
    }
    // External edits: an open editor refreshes its metadata, the viewer reloads.
    val revision = ExternalEdits.revs.collectAsState().value[writeKey] ?: 0
    LaunchedEffect(writeKey, revision) {
        // Revision 0 means no external edit has been seen for this key, so the first run does
        // nothing.
        if (revision == 0) return@LaunchedEffect
        // While editing, only the metadata is refreshed and the user's unsaved text is kept. The
        // viewer instead bumps the reload counter, which reruns the load effect below.
        if (edit.value) disk.refresh { fresh -> open.value = open.value?.copy(meta = fresh) }
        else reloads.intValue += 1
    }
    // Reruns on entering or leaving edit mode, so each switch reloads from disk after pending
    // writes have settled.
    LaunchedEffect(rel, page, edit.value, reloads.intValue) {
        if (edit.value) {
            // Join queued writes before reading the file back for the editor.
            NoteWrites.await(writeKey)
            open.value = runCatching { vault.read(rel) }.getOrNull()
            readFailed.value = open.value == null
            // Stores the text as read from disk as the bridge's base. A failed read stores null,
            // and the editor branch shows the cannot-show message.
            disk.base.set(open.value?.text)
        }
        else {
            // Flush and join this file's queued write before rendering it.
            NoteWrites.flush(writeKey); NoteWrites.await(writeKey)
            // A render error becomes a one-paragraph page. htmlEncode escapes the message so it
            // shows as text, and a null message prints as "null".
            html.value = runCatching { vault.codeHtml(rel, page) }
                .getOrElse { "<p>${TextUtils.htmlEncode(it.message.toString())}</p>" }
        }
    }
    val fileName = file.name
    Scaffold(
        topBar = {
            ViewerBar(
                fileName, file, onBack,
                showOpenWith = !edit.value,
                extra = {
                    CodeScreenActions(editorState, edit, editable, open)
                },
            )
        },
    ) { pad ->
        androidx.compose.foundation.layout.Column(Modifier.fillMaxSize().padding(pad)) {
            // Conflict-copy bar, unless the screen is read-only.
            if (!readOnly) {
                // Takes a resolver bound to this file's write key; onOpenAsCode receives the path
                // that the bar reports as kept.
                ConflictCopyBar(
                    vault,
                    rel,
                    conflictResolver(writeKey),
                    onResolved = onOpenAsCode,
                )
            }
            val view = html.value
            val loadedOpen = open.value
            if (edit.value) {
                if (loadedOpen == null) {
                    if (readFailed.value) Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Text(stringResource(R.string.cannot_show), Modifier.padding(24.dp))
                    } else Box { LoadingScreen() }
                } else {
                    // Edits replace the text in the open note held by the screen. Focus is
                    // requested only when the screen was opened straight into editing.
                    MarkdownEditor(
                        text = loadedOpen.text,
                        dark = page.dark,
                        relPath = writeKey,
                        modifier = Modifier.fillMaxSize(),
                        focusOnOpen = startEditing,
                        state = editorState,
                        onText = { t -> open.value = loadedOpen.copy(text = t) },
                        onSaveRequest = diskSave(disk),
                    )
                }
            } else {
                if (view == null) {
                    Box { LoadingScreen() }
                } else {
                    // The factory runs once per view and fixes the background, link client and
                    // text zoom. update reloads the HTML each time the rendered string changes.
                    AndroidView(
                        factory = { ctx ->
                            WebView(ctx).apply {
                                // The background is set before any HTML loads, so the empty view
                                // already matches the page colour.
                                setBackgroundColor(page.background)
                                webViewClient = NoteWebViewClient()
                                settings.textZoom = AppSettingsStore.webTextZoom(ctx)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { it.loadDataWithBaseURL(null, view, "text/html", "UTF-8", null) },
                    )
                }
            }
        }
    }
}
