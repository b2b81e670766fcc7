/*
 * Builds the editor's text field for a Context and attaches it to the EditorState: the captured
 * values fix its text, look and behaviour, and buildEditorField wires the listeners that keep the
 * Markdown styling, the undo history and the caller's text in step with every edit.
 */
package br.com.ralvaza

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.jvm.internal.Ref

/**
 * The field starts with [text] and reports each change to [onChange]; [onPaste] gets a pasted
 * HTML clip first and says whether it took it.
 */
class EditorFieldFactory(val editorState: EditorState, val text: String, val settings: AppSettings, val dark: Boolean, val fontSize: Float, val textColor: Int, val hintColor: Int, val highlight: MarkdownHighlight.State, val onChange: (String) -> Unit, val onPaste: (html: String, plain: String) -> Boolean) : (Context) -> Unit {
   override fun invoke(context: Context) {
      buildEditorField(this.editorState, this.text, this.settings, this.dark, this.fontSize, this.textColor, this.hintColor, this.highlight, this.onChange, this.onPaste, context)
   }
}

internal fun buildEditorField(
   editorState: EditorState,
   text: String,
   settings: AppSettings,
   dark: Boolean,
   fontSize: Float,
   textColor: Int,
   hintColor: Int,
   highlight: MarkdownHighlight.State,
   onChange: (String) -> Unit,
   onPaste: (String, String) -> Boolean,
   context: Context,
) {
   val field = NoteEditText(context)
   // The active line, shared by the caret listener and the text watcher.
   val ativa = Ref.ObjectRef<IntRange?>()
   val pad = (16 * context.resources.displayMetrics.density).toInt()
   field.apply {
      background = null
      gravity = Gravity.TOP or Gravity.START
      setPadding(pad, pad / 2, pad, pad)
      typeface = NoteFonts.body(context)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
      setTextColor(textColor)
      setHintTextColor(hintColor)
      setHint(R.string.editor_hint)
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
         InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
         (if (settings.keyboardSuggestions) 0 else InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
      isVerticalScrollBarEnabled = true
      pilhaDesfazer = editorState.history
      setText(text)
   }
   MarkdownHighlight.codeTypeface = NoteFonts.code(context)
   // First paint covers the whole text; later ones only the touched regions.
   MarkdownHighlight.apply(field.text, dark, IntRange.EMPTY, field.paint, highlight, null)

   field.addTextChangedListener(object : TextWatcher {
      var tocado: IntRange? = null
      var quebra = -1

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
         editorState.history.beforeChange(s.toString(), field.selectionStart)
      }

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
         tocado = start..(start + count)
         // A single typed newline may continue a list; undo and redo never do.
         quebra = if (count == 1 && before == 0 && s[start] == '\n' && !editorState.history.applying) start else -1
      }

      override fun afterTextChanged(e: Editable) {
         val linha = MarkdownHighlight.lineAt(e, field.selectionStart)
         val antes = ativa.element
         ativa.element = linha
         MarkdownHighlight.apply(e, dark, linha, field.paint, highlight, listOfNotNull(tocado, antes, linha))
         val atual = e.toString()
         editorState.lastText = atual
         editorState.version++
         onChange(atual)
         val nl = quebra
         quebra = -1
         // Runs after this change settles, so the list edit is a change of its own.
         if (nl >= 0) field.post {
            MarkdownText.continueList(field.text.toString(), nl)?.let { MarkdownActions.applyResult(field, it) }
         }
      }
   })
   field.aoMoverCursor = EditorCaretListener(field, ativa, dark, highlight, editorState)
   field.aoColarHtml = onPaste
   // Tab indents a list item; elsewhere it types a tab as usual.
   field.aoTab = { shift ->
      if (MarkdownText.isListItemLine(field.text, field.selectionStart)) {
         if (shift) MarkdownActions.outdent(field) else MarkdownActions.indent(field)
         true
      } else false
   }
   field.aoAtalho = { keyCode, ev ->
      if (!ev.isCtrlPressed) false
      else when (keyCode) {
         KeyEvent.KEYCODE_Z -> { if (ev.isShiftPressed) editorState.redo() else editorState.undo(); true }
         KeyEvent.KEYCODE_Y -> { editorState.redo(); true }
         KeyEvent.KEYCODE_B -> { MarkdownActions.wrap(field, "**"); true }
         KeyEvent.KEYCODE_I -> { MarkdownActions.wrap(field, "*"); true }
         else -> false
      }
   }
   // Tapping a task box ticks or unticks it; the tap still reaches the field.
   field.setOnTouchListener { _, ev ->
      if (ev.action == MotionEvent.ACTION_UP) {
         val abre = MarkdownHighlight.checkboxAt(field.text, field.getOffsetForPosition(ev.x, ev.y))
         if (abre >= 0) {
            val marca = if (field.text[abre + 1] == ' ') "x" else " "
            MarkdownActions.applyEdits(field, listOf(LineEdits.Edit(abre + 1, abre + 2, marca)))
         }
      }
      false
   }
   editorState.field = field
   editorState.lastText = text
   editorState.fieldGen++
}
