/*
 * Holds every argument of editorLambda2 except the Composer and its change bits, and supplies
 * those two when invoked, so the stored call can be repeated with a fresh Composer each time.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

class EditorLambda2(val text: String, val readOnly: Boolean, val hint: String?, val modifier: Modifier, val enabled: Boolean, val minLines: Int, val wrap: Boolean, val label: String?, val editorState: EditorState, val version: Int, val tools: List<EditorTool>, val onTools: Function1<List<String>, Unit>, val onChange: Function2<*, *, *>, val onAction: Function2<*, *, *>, val onUndo: Function0<Unit>, val onRedo: Function0<Unit>, val onSave: Function0<Unit>, val onClose: Function0<Unit>, val expanded: Boolean, val onSelect: Function1<*, *>, val content: Function2<*, *, *>, val first: Int, val second: Int, val third: Int, val fourth: Int) : (Composer, Int) -> Unit {
   /**
    * composer and changed come from the caller on each invocation; everything else is fixed at
    * construction.
    */
   override fun invoke(composer: Composer, changed: Int) {
      // first through fourth are passed through unchanged after content, ahead of composer and
      // changed.
      editorLambda2(this.text, this.readOnly, this.hint, this.modifier, this.enabled, this.minLines, this.wrap, this.label, this.editorState, this.version, this.tools, this.onTools, this.onChange, this.onAction, this.onUndo, this.onRedo, this.onSave, this.onClose, this.expanded, this.onSelect, this.content, this.first, this.second, this.third, this.fourth, composer, changed)
   }
}
