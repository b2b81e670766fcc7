/*
 * The Markdown editor shared by notes, code files and secure notes: a NoteEditText styled as you
 * type, a suggestion strip for links, sections and tags, and the tool bar with its panel. Every
 * change goes to onText at once and, after a short pause, to onSaveRequest through NoteWrites under
 * the key relPath, so a newer change cancels a pending save and leaving the editor flushes it. Text
 * coming back from outside (a merge, a reload) is applied to the field as line edits, so the caret
 * and the undo history stay.
 */
package br.com.ralvaza

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import android.view.inputmethod.InputMethodManager
import kotlinx.coroutines.launch

/** Pausa, em ms, entre a última mudança e a gravação. */
private const val ATRASO_GRAVAR = 800L

/**
 * Editor de Markdown. [relPath] é a chave de escrita da nota em [NoteWrites]; [text] é o texto que
 * o chamador tem, e [onText] recebe cada mudança. Sugestões de link vêm de [linkTargets], de seção
 * de [headings] e de tag de [tags]; [htmlToMarkdown] converte HTML colado; [extraTools] se somam às
 * ferramentas de formatação.
 */
@Composable
fun MarkdownEditor(
    text: String,
    dark: Boolean,
    relPath: String,
    modifier: Modifier = Modifier,
    focusOnOpen: Boolean = false,
    state: EditorState,
    onText: (String) -> Unit,
    onSaveRequest: suspend (String) -> Unit,
    linkTargets: List<LinkTarget> = emptyList(),
    tags: List<String> = emptyList(),
    headings: (suspend (String) -> List<LinkHeading>)? = null,
    htmlToMarkdown: (suspend (String) -> String)? = null,
    extraTools: List<EditorTool> = emptyList(),
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = AppSettingsStore.current
    val highlight = remember(state) { MarkdownHighlight.State() }
    // The field's listeners outlive this composition, so they read the newest callbacks and key.
    val aoTexto = rememberUpdatedState(onText)
    val aoGravar = rememberUpdatedState(onSaveRequest)
    val chave = rememberUpdatedState(relPath)
    val converte = rememberUpdatedState(htmlToMarkdown)
    val corTexto = MaterialTheme.colorScheme.onSurface.toArgb()
    val corDica = MaterialTheme.colorScheme.onSurfaceVariant.toArgb()
    val tamanho = 16f * settings.textScale / 100f
    // Raised while text from the caller is put into the field: that text needs no save.
    val deFora = remember { BooleanArray(1) }

    // Leaving the editor writes the pending change now instead of after the pause.
    DisposableEffect(Unit) { onDispose { NoteWrites.flush(chave.value) } }

    val tools = rememberEditorTools(extraTools)
    val ordem = remember { mutableStateOf(ToolbarOrder.chosen(ToolbarPrefs.get(ctx))) }
    val painel = remember { mutableStateOf(false) }
    val muda: (List<String>) -> Unit = { nova ->
        ordem.value = nova
        // The default order is stored as no order, so a later change of the default reaches it.
        ToolbarPrefs.set(ctx, nova.takeUnless { ToolbarOrder.isDefault(it) })
    }

    Column(modifier) {
        // A theme change rebuilds the field, so its spans take the new colours; the undo history
        // lives in the state and carries over.
        key(dark) {
            AndroidView(
                factory = { c ->
                    EditorFieldFactory(
                        state, text, settings, dark, tamanho, corTexto, corDica, highlight,
                        onChange = { t ->
                            aoTexto.value(t)
                            if (!deFora[0]) NoteWrites.schedule(chave.value, ATRASO_GRAVAR) { aoGravar.value(t) }
                        },
                        onPaste = { html, plain ->
                            val conv = converte.value
                            if (conv == null) false
                            else {
                                scope.launch {
                                    val md = runCatching { conv(html) }.getOrNull() ?: plain
                                    state.field?.let { MarkdownActions.insert(it, md) }
                                }
                                true
                            }
                        },
                    )(c)
                    val campo = state.field!!
                    if (focusOnOpen) campo.post {
                        campo.requestFocus()
                        c.getSystemService(InputMethodManager::class.java)?.showSoftInput(campo, 0)
                    }
                    campo
                },
                // The field stays in the state after it leaves the screen, so whoever saves the
                // caret on the way out still finds it; the next field replaces it.
                modifier = Modifier.weight(1f).fillMaxWidth(),
                update = { campo ->
                    // Only text that did not come from this field is applied.
                    if (text != state.lastText) {
                        deFora[0] = true
                        try {
                            MarkdownActions.applyEdits(campo, LineEdits.between(campo.text.toString(), text))
                        } finally {
                            deFora[0] = false
                        }
                    }
                },
            )
        }
        Sugestoes(state, linkTargets, tags, headings)
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // One slot is kept for the more button.
            val slots = ((maxWidth / SLOT).toInt() - 1).coerceAtLeast(0)
            val porId = tools.associateBy { it.id }
            val arranjo = ToolbarOrder.layout(ordem.value, state.inListItem, slots, porId.keys)
            Column {
                EditorToolbarRowContent(arranjo.bar.mapNotNull(porId::get), muda, state, ordem, painel)
                if (painel.value) {
                    EditorToolPanel(state, arranjo.panel.mapNotNull(porId::get), ordem, muda) { painel.value = false }()
                }
            }
        }
    }
}

/** A faixa de sugestões da consulta sob o cursor: seção, link ou tag. */
@Composable
private fun Sugestoes(
    state: EditorState,
    linkTargets: List<LinkTarget>,
    tags: List<String>,
    headings: (suspend (String) -> List<LinkHeading>)?,
) {
    // Swaps the typed query for the picked completion as one undo step.
    fun completa(f: (TextEdit) -> TextEdit?) {
        val campo = state.field ?: return
        val edicao = f(TextEdit(campo.text.toString(), campo.selectionStart, campo.selectionEnd)) ?: return
        campo.pilhaDesfazer?.cut()
        MarkdownActions.applyResult(campo, edicao)
        campo.pilhaDesfazer?.cut()
    }
    val secao = state.sectionQuery
    val link = state.linkQuery
    val tag = state.tagQuery
    when {
        secao != null && headings != null -> {
            var alvos by remember(secao.doc) { mutableStateOf(emptyList<LinkTarget>()) }
            LaunchedEffect(secao.doc) {
                alvos = runCatching { LinkSuggest.sections(headings(secao.doc)) }.getOrDefault(emptyList())
            }
            val itens = LinkSuggest.filter(alvos, secao.query)
            if (itens.isNotEmpty()) LinkSuggestions(itens) { t -> completa { LinkSuggest.completeSection(it, t.insert) } }
        }
        link != null && linkTargets.isNotEmpty() -> {
            val itens = remember(link, linkTargets) { LinkSuggest.filter(linkTargets, link) }
            if (itens.isNotEmpty()) LinkSuggestions(itens) { t -> completa { LinkSuggest.complete(it, t.insert) } }
        }
        tag != null && tags.isNotEmpty() -> {
            val itens = remember(tag, tags) { TagSyntax.filter(tags, tag) }
            if (itens.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    itens.forEach { t ->
                        SuggestionChip(onClick = { completa { TagSyntax.complete(it, t) } }, label = { Text("#$t") })
                    }
                }
            }
        }
    }
}
