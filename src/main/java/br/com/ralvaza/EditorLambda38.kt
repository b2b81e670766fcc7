/*
 * Captures eighteen editor values and, when given a Context, calls editorLambda38 with them plus
 * that Context.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.State
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * canUndo, canRedo, dirty and saving are kept as State holders, so their values are whatever they
 * hold when editorLambda38 reads them, while text, cursor and selection bounds stay as captured.
 */
class EditorLambda38(val editorState: EditorState, val text: String, val settings: AppSettings, val autoSave: Boolean, val readOnly: Boolean, val fontSize: Int, val wordWrap: Boolean, val cursor: Int, val selectionStart: Int, val selectionEnd: Int, val onChange: Function1<*, *>, val onEvent: Function2<*, *, *>, val history: EditHistory, val canUndo: State<Boolean>, val canRedo: State<Boolean>, val dirty: State<Boolean>, val scope: CoroutineScope, val saving: State<Boolean>) : (Context) -> Unit {
   override fun invoke(context: Context) {
      editorLambda38(this.editorState, this.text, this.settings, this.autoSave, this.readOnly, this.fontSize, this.wordWrap, this.cursor, this.selectionStart, this.selectionEnd, this.onChange, this.onEvent, this.history, this.canUndo, this.canRedo, this.dirty, this.scope, this.saving, context)
   }
}
