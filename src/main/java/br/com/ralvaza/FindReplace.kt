/*
 * Shows a find-and-replace bar over the editor field held in EditorState. FindBar keeps the search
 * term, replacement text and current match index in Compose state, and recomputes the match
 * offsets whenever the term, the text version or the field generation changes. Effects select a
 * match, repaint highlights through FindHighlight and clear them on dispose. The private helpers
 * mostra, substituir and substituirTudo act directly on the field: they move the selection to a
 * match or apply FindText edits through MarkdownActions. Each replacement is placed between
 * state.history.cut() calls.
 */
package br.com.ralvaza

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

@Composable
fun FindBar(state: EditorState, initial: String, onClose: () -> Unit) {
    // The term and replace text are saveable, so they survive recreation. The match index atual is
    // only remembered and restarts at 0.
    val termo = rememberSaveable { mutableStateOf(initial) }
    val troca = rememberSaveable { mutableStateOf("") }
    val trocando = rememberSaveable { mutableStateOf(false) }
    val atual = remember { mutableIntStateOf(0) }
    // Remembered without keys, so the cursor offset is read once, when the bar first composes.
    // Later cursor moves do not change where the first match search begins.
    val anchor = remember { state.field?.selectionStart ?: 0 }

    // Recalcula os acertos quando o termo, o texto ou o campo mudam.
    val fieldGen = state.fieldGen
    val version = state.version
    // Match start offsets, in text order. The list is recomputed on every term edit and every text
    // change. With no field it falls back to an empty list.
    val list = remember(termo.value, version, fieldGen) {
        state.field?.text?.let { FindText.matches(it, termo.value) } ?: emptyList()
    }
    // Clamps the stored index into the current list, since edits can shrink the list. For example,
    // atual 7 with 3 matches gives 2. A value of -1 means there are no matches, and the counter,
    // the arrow buttons and the replace buttons all test for it.
    val indice = if (list.isNotEmpty()) atual.intValue.coerceIn(0, list.size - 1) else -1
    val colorScheme = MaterialTheme.colorScheme
    val corOutros = colorScheme.tertiaryContainer.toArgb()
    // The current match uses a translucent tertiary color so it stands out from the other matches,
    // which use tertiaryContainer.
    val corAtual = colorScheme.tertiary.copy(alpha = 0.45f).toArgb()

    // Seleciona o primeiro acerto a partir do cursor.
    LaunchedEffect(termo.value, fieldGen) {
        // Picks the first match starting at or after the anchor, and wraps to the first match if
        // none follows. For example, anchor 10 with matches [3, 12, 20] selects index 1, which is
        // offset 12.
        if (list.isNotEmpty()) mostra(
            state,
            atual,
            termo,
            list,
            list.indexOfFirst { it >= anchor }.takeIf { it >= 0 } ?: 0
        )
    }
    // Pinta os destaques sobre o texto e remove-os ao sair.
    LaunchedEffect(list, indice, version, corOutros, corAtual) {
        // Every match is painted with the term's length. The match at indice gets the current
        // color. The effect reruns on new matches, on index moves, on text versions and on theme
        // color changes.
        state.field?.let { FindHighlight.mark(it.text, list, termo.value.length, indice, corOutros, corAtual) }
    }
    DisposableEffect(Unit) {
        onDispose {
            // Removes the highlight spans from whatever text the field holds when the bar leaves
            // composition.
            state.field?.let { FindHighlight.clear(it.text) }
        }
    }

    // Foca o campo ao abrir a barra e mostra o teclado; falhas ao focar sao ignoradas.
    val requester = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current
    LaunchedEffect(Unit) {
        try {
            requester.requestFocus()
        } catch (_: Throwable) {
            // best-effort
        }
        // The keyboard is shown even if requesting focus threw.
        controller?.show()
    }

    // An empty term shows no counter. A term with no matches shows a zero-of-zero count, drawn in
    // the error color below.
    val contador = when {
        termo.value.isEmpty() -> ""
        indice < 0 -> stringResource(R.string.progress_of, 0, 0)
        else -> stringResource(R.string.progress_of, indice + 1, list.size)
    }

    Surface(color = colorScheme.surface, tonalElevation = 2.dp) {
        Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                FindField(
                    value = termo.value,
                    onValueChange = { termo.value = it },
                    hint = stringResource(R.string.find),
                    imeAction = ImeAction.Search,
                    onDone = { mostra(state, atual, termo, list, indice + 1) },
                    modifier = Modifier.weight(1f).focusRequester(requester),
                    // Contador "x de N" dos acertos.
                    trailing = {
                        if (contador.isNotEmpty()) {
                            Text(
                                text = contador,
                                modifier = Modifier.padding(start = 6.dp),
                                color = if (indice < 0) colorScheme.error else colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    },
                )
                IconAction(R.drawable.tb_chevron_up, stringResource(R.string.find_prev), indice >= 0) {
                    // indice - 1 may be -1; mostra wraps it to the last match.
                    mostra(state, atual, termo, list, indice - 1)
                }
                IconAction(R.drawable.tb_chevron_down, stringResource(R.string.find_next), indice >= 0) {
                    mostra(state, atual, termo, list, indice + 1)
                }
                IconAction(R.drawable.tb_replace, stringResource(R.string.replace_show)) {
                    // Only toggles the second row. The term and matches are unaffected.
                    trocando.value = !trocando.value
                }
                IconAction(R.drawable.tb_x, stringResource(R.string.close)) { onClose() }
            }
            if (trocando.value) {
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    FindField(
                        value = troca.value,
                        onValueChange = { troca.value = it },
                        hint = stringResource(R.string.replace_with),
                        imeAction = ImeAction.Done,
                        onDone = { substituir(state, indice, list, termo, troca, atual) },
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(
                        onClick = { substituir(state, indice, list, termo, troca, atual) },
                        enabled = indice >= 0,
                        contentPadding = PaddingValues(horizontal = 8.dp)
                    ) { Text(stringResource(R.string.replace_one)) }
                    TextButton(
                        onClick = { substituirTudo(state, list, termo, troca) },
                        enabled = indice >= 0,
                        contentPadding = PaddingValues(horizontal = 8.dp)
                    ) { Text(stringResource(R.string.replace_all)) }
                }
            }
        }
    }
}

/** Campo do localizar/substituir: BasicTextField com `trailing` opcional encostado a
 *  direita (contador de resultados). */
@Composable
private fun FindField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    imeAction: ImeAction,
    onDone: () -> Unit,
    modifier: Modifier,
    trailing: @Composable () -> Unit = {},
) {
    // A single-line text field with a hint overlay and an optional trailing slot, used for both
    // the term and the replacement.
    val colorScheme = MaterialTheme.colorScheme
    val style = MaterialTheme.typography.bodyLarge
    BasicTextField(
        value = value,
        // Campo de uma linha: descarta quebras de linha.
        onValueChange = { onValueChange(it.replace("\n", "")) },
        modifier = modifier.semantics {
            contentDescription = hint
        },
        textStyle = style.copy(color = colorScheme.onSurface),
        keyboardOptions = KeyboardOptions(imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone() }, onSearch = { onDone() }),
        singleLine = true,
        cursorBrush = SolidColor(colorScheme.primary),
        decorationBox = { inner ->
            Row(
                Modifier.background(colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.weight(1f)) {
                    // The hint is drawn under the inner field and shows only while the value is
                    // empty.
                    if (value.isEmpty()) {
                        Text(hint, color = colorScheme.onSurfaceVariant, maxLines = 1, style = style)
                    }
                    inner()
                }
                trailing()
            }
        },
    )
}

/**
 * Selects match i and scrolls to it, wrapping i into range in both directions. For example, with 3
 * matches, i = -1 becomes 2 and i = 3 becomes 0. The wrapped index is stored back into atual so
 * the counter follows it.
 */
private fun mostra(state: EditorState, atual: MutableIntState, termo: MutableState<String>, list: List<Int>, i: Int) {
    val field = state.field ?: return
    if (list.isEmpty()) return
    val novo = ((i % list.size) + list.size) % list.size
    atual.intValue = novo
    val inicio = list[novo]
    // coerceAtMost: a lista pode estar desatualizada se o texto mudou; o clamp evita IndexOutOfBounds.
    field.setSelection(inicio.coerceAtMost(field.text.length), (inicio + termo.value.length).coerceAtMost(field.text.length))
    field.bringPointIntoView(inicio.coerceAtMost(field.text.length))
}

/**
 * Replaces the match at index i, using the offsets from list. It then searches the new text and
 * moves to the first match after the inserted text.
 */
private fun substituir(state: EditorState, i: Int, list: List<Int>, termo: MutableState<String>, troca: MutableState<String>, atual: MutableIntState) {
    val field = state.field ?: return
    if (i < 0) return
    // Safe only while i is a valid index for list; FindBar passes its clamped indice.
    val inicio = list[i]
    state.history.cut()
    MarkdownActions.applyResult(
        field,
        FindText.replaceAt(
            TextEdit(field.text.toString(), field.selectionStart, field.selectionEnd),
            inicio,
            termo.value.length,
            troca.value
        )
    )
    // Segue para a proxima ocorrencia depois do que foi substituido.
    state.history.cut()
    val novos = FindText.matches(field.text, termo.value)
    // Skips past the inserted text so that a replacement containing the term is not matched again.
    // For example, replacing "cat" at 5 with "dog!" starts the search at 9. If nothing follows, it
    // wraps to 0.
    val proximo = novos.indexOfFirst { it >= inicio + troca.value.length }
    mostra(state, atual, termo, novos, proximo.takeIf { it >= 0 } ?: 0)
}

/**
 * Replaces every occurrence of the term in one FindText.replaceAll edit, between history cuts. The
 * selection is not moved to a match afterward; list refreshes through the version key.
 */
private fun substituirTudo(state: EditorState, list: List<Int>, termo: MutableState<String>, troca: MutableState<String>) {
    val field = state.field ?: return
    if (list.isEmpty()) return
    state.history.cut()
    MarkdownActions.applyResult(
        field,
        FindText.replaceAll(TextEdit(field.text.toString(), field.selectionStart), termo.value, troca.value)
    )
    state.history.cut()
}
