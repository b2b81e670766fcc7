/*
 * The editor field's caret listener, an (Int) -> Unit handed to NoteEditText.aoMoverCursor. Each
 * call goes to onEditorCaretMoved with the new caret offset appended.
 */
package br.com.ralvaza

import kotlin.jvm.internal.Ref

class EditorCaretListener(val text: NoteEditText, val previous: Ref.ObjectRef<IntRange?>, val dark: Boolean, val highlight: MarkdownHighlight.State, val editorState: EditorState) : (Int) -> Unit {
   override fun invoke(index: Int) {
      // previous is a Ref box shared with the text watcher, so both see the last active line.
      onEditorCaretMoved(this.text, this.previous, this.dark, this.highlight, this.editorState, index)
   }
}

/**
 * O cursor foi para [index]: repinta a linha que ele deixou e a que ele entrou (os marcadores só
 * aparecem na linha ativa) e atualiza as consultas de link, seção e tag e a marca de item de lista.
 * [dark] escolhe as cores do realce.
 */
internal fun onEditorCaretMoved(
   field: NoteEditText,
   previous: Ref.ObjectRef<IntRange?>,
   dark: Boolean,
   highlight: MarkdownHighlight.State,
   state: EditorState,
   index: Int,
) {
   val e = field.text ?: return
   val linha = MarkdownHighlight.lineAt(e, index)
   val antes = previous.element
   if (linha != antes) {
      previous.element = linha
      MarkdownHighlight.apply(e, dark, linha, field.paint, highlight, listOfNotNull(antes, linha))
   }
   state.linkQuery = LinkSuggest.queryAt(e, index)
   state.sectionQuery = LinkSuggest.sectionQueryAt(e, index)
   // Without the user's tag pattern there are no tags to complete.
   state.tagQuery = if (MarkdownHighlight.tagRegex != null) TagSyntax.queryAt(e, index) else null
   state.inListItem = MarkdownText.isListItemLine(e, index)
}
