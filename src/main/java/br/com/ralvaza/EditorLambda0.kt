/*
 * Stores nine arguments and turns an (Int) -> Unit call into a call to editorLambda0 with the
 * index appended.
 */
package br.com.ralvaza

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

class EditorLambda0(val text: NoteEditText, val changed: Ref.BooleanRef, val previous: Ref.ObjectRef<*>, val flag: Boolean, val highlight: MarkdownHighlight.State, val editorState: EditorState, val otherText: NoteEditText, val onChange: Function1<*, *>, val onCommit: Function2<*, *, *>) : (Int) -> Unit {
   override fun invoke(index: Int) {
      // changed and previous are Ref boxes, so writes to them reach every holder.
      editorLambda0(this.text, this.changed, this.previous, this.flag, this.highlight, this.editorState, this.otherText, this.onChange, this.onCommit, index)
   }
}
