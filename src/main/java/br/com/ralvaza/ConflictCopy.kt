/*
 * Shows a banner over a note that is a conflict copy, lets the user keep either the copy or the
 * original, and offers a full-screen side-by-side comparison. ConflictCopyBar first looks up the
 * original on the IO dispatcher and renders nothing until a path is found. Picking a side only
 * opens a confirmation dialog. Confirming runs executa, which flushes pending writes, may move
 * text into the path that stays, trashes the other file, clears its stored per-note data and
 * reports the surviving path. ConflictDiffDialog reads both files after the same flush, computes
 * line marks off the main thread, and renders each side through DiffSection and marked.
 */
package br.com.ralvaza

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Regras da cópia de conflito. Uma cópia se chama `<nome> (<lado>).<ext>` e fica ao lado do
 * original `<nome>.<ext>`. Resolver sempre leva à lixeira a cópia e deixa aberto o original; manter
 * a cópia grava antes o texto dela no original.
 */
object ConflictCopy {
    /** Qual versão fica. */
    enum class Keep { Copy, Original }

    /** O que fazer: abrir [open], levar [trash] à lixeira e, com [writeOriginal], gravar antes o texto de [trash] em [open]. */
    data class Plan(val open: String, val trash: String, val writeOriginal: Boolean)

    /** O original da cópia [rel], se [rel] tem forma de cópia e o original existe no cofre; senão null. */
    fun originalOf(vault: Vault, rel: String): String? {
        val nome = rel.substringAfterLast('/')
        if (!DisplayName.conflictShaped(nome)) return null
        val dot = nome.lastIndexOf('.')
        val base = if (dot > 0) nome.substring(0, dot) else nome
        val ext = if (dot > 0) nome.substring(dot) else ""
        // "x (2).md" is a name the app numbers itself (a second transcript), not a copy.
        if (base.substringAfterLast(" (").removeSuffix(")").toIntOrNull() != null) return null
        // "nota (Android).md" -> "nota.md": the last " (...)" group is dropped from the base.
        val original = base.substring(0, base.lastIndexOf(" (")) + ext
        val pasta = rel.substringBeforeLast('/', "")
        val caminho = if (pasta.isEmpty()) original else "$pasta/$original"
        return caminho.takeIf { vault.file(it) != null }
    }

    fun plan(keep: Keep, rel: String, original: String): Plan =
        Plan(open = original, trash = rel, writeOriginal = keep == Keep.Copy)
}

/** Faixa mostrada sobre uma cópia em conflito: deixa escolher entre a cópia e o original, ou ver as diferenças. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ConflictCopyBar(
    vault: Vault,
    rel: String,
    beforeResolve: suspend () -> Unit,
    onResolved: (String) -> Unit,
) {
    // The context is captured here so the toast and the forget calls can use it after the
    // coroutine resumes.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on rel, so switching to another copy resets this to null until the lookup for the new
    // path finishes.
    var original by remember(rel) { mutableStateOf<String?>(null) }
    // Restarting on a new rel cancels the lookup still running for the previous path.
    LaunchedEffect(rel) {
        original = withContext(Dispatchers.IO) { ConflictCopy.originalOf(vault, rel) }
    }
    // Sem original achado, não há o que resolver.
    val orig = original ?: return
    // Because of the early return above, these states are first remembered only once the lookup
    // has produced a path; a non-null value here means a confirmation dialog is showing for that
    // side.
    var confirmar by remember(rel) { mutableStateOf<ConflictCopy.Keep?>(null) }
    var diferencas by remember(rel) { mutableStateOf(false) }
    // True for the whole run of executa; it disables every banner button and the dialog's confirm
    // button, so two resolutions cannot overlap.
    var ocupado by remember(rel) { mutableStateOf(false) }
    val nomeOriginal = DisplayName.ofPath(orig).name

    // Returns the launched Job; the steps inside run in order and stop at the first exception.
    fun executa(keep: ConflictCopy.Keep): Job = scope.launch {
        ocupado = true
        val plan = ConflictCopy.plan(keep, rel, orig)
        // Any exception from the flush, read, write or trash ends in a toast rather than escaping
        // the coroutine.
        runCatching {
            beforeResolve()
            // The text read and the file trashed must reflect every pending save, so both flushes
            // finish before anything is touched.
            NoteWrites.awaitAll()
            if (plan.writeOriginal) {
                // The text is read from the file that is about to be trashed, so this read has to
                // come before the trash call.
                val text = vault.read(plan.trash).text
                ExternalEdits.intoNote(vault, plan.open) { vault.write(plan.open, text, vault.read(plan.open).meta) }
            }
            // Trashing comes last, so if the read or write throws, both files are left in place.
            vault.trash(plan.trash)
        }.onSuccess {
            // Cleanup runs only on success and is keyed by vault id and the trashed path, so that
            // path keeps no recent, position or pin.
            Recents.forget(ctx, vault.id, plan.trash)
            NotePositions.forget(ctx, vault.id, plan.trash)
            Pins.forget(ctx, vault.id, plan.trash)
            // The caller receives the path that remains, which is plan.open.
            onResolved(plan.open)
        }.onFailure { e ->
            Toast.makeText(ctx, fileOpError(ctx, e), Toast.LENGTH_LONG).show()
        }
        // Reached after either branch, so the buttons are enabled again whether the resolution
        // worked or failed.
        ocupado = false
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp)) {
            Text(
                stringResource(R.string.conflict_copy_banner, nomeOriginal),
                modifier = Modifier.padding(end = 8.dp),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
            // FlowRow moves buttons to a new row when the width runs short.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The keep buttons only choose a side; nothing changes on disk until the dialog is
                // confirmed.
                TextButton(onClick = { confirmar = ConflictCopy.Keep.Copy }, enabled = !ocupado) {
                    Text(stringResource(R.string.conflict_keep_copy))
                }
                TextButton(onClick = { confirmar = ConflictCopy.Keep.Original }, enabled = !ocupado) {
                    Text(stringResource(R.string.conflict_keep_original))
                }
                TextButton(onClick = { diferencas = true }, enabled = !ocupado) {
                    Text(stringResource(R.string.conflict_show_diff))
                }
            }
            Text(
                stringResource(R.string.conflict_merge_on_computer),
                modifier = Modifier.padding(end = 8.dp, bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The same label serves as the dialog title and the confirm button text.
    confirmar?.let { keep ->
        val rotulo = stringResource(
            if (keep == ConflictCopy.Keep.Copy) R.string.conflict_keep_copy
            else R.string.conflict_keep_original
        )
        // Confirming clears confirmar before launching executa, so the dialog closes while the job
        // runs.
        AlertDialog(
            onDismissRequest = { confirmar = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmar = null
                    executa(keep)
                }, enabled = !ocupado) { Text(rotulo) }
            },
            dismissButton = {
                TextButton(onClick = { confirmar = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(rotulo) },
            text = {
                Text(
                    stringResource(
                        if (keep == ConflictCopy.Keep.Copy) R.string.conflict_keep_copy_confirm
                        else R.string.conflict_keep_original_confirm,
                        nomeOriginal,
                    )
                )
            },
        )
    }

    // beforeResolve is passed as beforeRead, so the diff reads the same flushed state that a
    // resolution would use.
    if (diferencas) {
        ConflictDiffDialog(vault, rel, orig, beforeResolve, onDismiss = { diferencas = false })
    }
}

/** Tela cheia com o original e a cópia lado a lado, linhas diferentes destacadas. */
@Composable
private fun ConflictDiffDialog(
    vault: Vault,
    copy: String,
    original: String,
    beforeRead: suspend () -> Unit,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // Holds original lines, copy lines and their marks; null means still loading, and the key on
    // both paths resets it when either one changes.
    var dados by remember(copy, original) {
        mutableStateOf<Triple<List<String>, List<String>, LineDiff.Marks>?>(null)
    }
    // Checked before dados when rendering, so a failure replaces the spinner.
    var erro by remember(copy, original) { mutableStateOf<String?>(null) }
    LaunchedEffect(copy, original) {
        runCatching {
            beforeRead()
            // All pending writes are awaited, as in executa, so both sides reflect every save.
            NoteWrites.awaitAll()
            val linhasOriginal = LineDiff.lines(vault.read(original).text)
            val linhasCopia = LineDiff.lines(vault.read(copy).text)
            // The original is passed first and the copy second; the rendering below depends on
            // that order by reading removed on the original side and added on the copy side.
            Triple(
                linhasOriginal,
                linhasCopia,
                withContext(Dispatchers.Default) { LineDiff.marks(linhasOriginal, linhasCopia) },
            )
        }.onSuccess { dados = it }
            .onFailure { erro = fileOpError(ctx, it) }
    }
    // Turning off the platform default width lets the dialog fill the screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // Both sections share one vertical scroll.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
                // Local copies of the delegated states allow smart casts in the when below.
                val erroAtual = erro
                val dadosAtuais = dados
                when {
                    erroAtual != null -> Text(erroAtual, color = MaterialTheme.colorScheme.error)
                    dadosAtuais == null -> CircularProgressIndicator()
                    else -> {
                        val (linhasOriginal, linhasCopia, marcas) = dadosAtuais
                        DiffSection(
                            stringResource(R.string.conflict_original),
                            original,
                            marked(
                                linhasOriginal,
                                marcas.removed,
                                MaterialTheme.colorScheme.errorContainer,
                                MaterialTheme.colorScheme.onErrorContainer,
                            ),
                        )
                        Spacer(Modifier.height(16.dp))
                        DiffSection(
                            stringResource(R.string.conflict_copy),
                            copy,
                            marked(
                                linhasCopia,
                                marcas.added,
                                MaterialTheme.colorScheme.tertiaryContainer,
                                MaterialTheme.colorScheme.onTertiaryContainer,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a title, the file name after the last '/' (the whole rel if it has no slash), then the
 * selectable monospace text.
 */
@Composable
private fun DiffSection(titulo: String, rel: String, text: AnnotatedString) {
    Text(
        titulo,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
    Text(
        rel.substringAfterLast('/'),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(8.dp))
    // SelectionContainer lets the user select and copy lines from either side.
    SelectionContainer {
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        )
    }
}

/** Junta [lines] com quebras, destacando as de índice em [changed]. */
private fun marked(lines: List<String>, changed: Set<Int>, bg: Color, fg: Color): AnnotatedString =
    buildAnnotatedString {
        // Newlines go outside the styled span, so only the line content is highlighted. For
        // example, lines ["a", "", "b"] with changed {1} give "a\n \nb" with the space
        // highlighted. An empty list gives an empty string, and indices in changed beyond the list
        // are ignored.
        lines.forEachIndexed { i, linha ->
            if (i > 0) append('\n')
            if (i in changed) {
                withStyle(SpanStyle(color = fg, background = bg)) {
                    // Linha vazia ganha um espaço para o destaque aparecer.
                    append(linha.ifEmpty { " " })
                }
            } else {
                append(linha)
            }
        }
    }
