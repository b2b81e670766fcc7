/*
 * Saves where the user is in a note before the screen changes mode or goes away: the caret in the
 * editor (aba 0) or the scroll fraction of the reader (aba 1). Nothing is saved while the note is
 * not loaded or failed to load.
 */
package br.com.ralvaza

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt

/** Guarda a posição atual da nota em [NotePositions]. */
internal fun guardaPosicao(
    editor: EditorState,
    leitor: ViewRef<WebView>,
    rel: MutableState<String>,
    nota: MutableState<OpenNote?>,
    erro: MutableState<String?>,
    aba: MutableIntState,
    ctxNota: Context,
    vault: Vault,
) {
    if (nota.value == null || erro.value != null) return
    if (aba.intValue == 0) {
        val campo = editor.field ?: return
        NotePositions.save(ctxNota, vault.id, rel.value, cursor = campo.selectionStart)
    } else {
        val wv = leitor.value ?: return
        val conteudo = (wv.contentHeight * wv.resources.displayMetrics.density).roundToInt()
        NotePositions.save(ctxNota, vault.id, rel.value, scroll = ScrollFraction.of(wv.scrollY, conteudo))
    }
}
