/*
 * Handles a double tap on the note reader: it calls guardaPosicao with the editor, reader and note
 * state, then sets aba to 0.
 */
package br.com.ralvaza

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebView

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class NoteGestureListener(
    private val editor: EditorState,
    private val leitor: ViewRef<WebView>,
    private val rel: MutableState<String>,
    private val nota: MutableState<OpenNote?>,
    private val erro: MutableState<String?>,
    private val aba: MutableIntState,
    private val ctxNota: Context,
    private val vault: Vault,
) : GestureDetector.SimpleOnGestureListener() {

    override fun onDoubleTap(e: MotionEvent): Boolean {
        guardaPosicao(
            editor,
            leitor,
            rel,
            nota,
            erro,
            aba,
            ctxNota,
            vault,
        )
        // This runs after guardaPosicao, so that call still sees the tab value from before the
        // switch.
        aba.intValue = 0
        // Returning true consumes the double tap.
        return true
    }
}
