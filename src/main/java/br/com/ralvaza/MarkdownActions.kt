/*
 * Applies formatting to an EditText. Each action snapshots the text and selection into a TextEdit
 * and runs a MarkdownText function on it. The result is written back by replacing only the slice
 * that TextDiff reports as changed, and the selection is then restored within the new length. When
 * the field is a NoteEditText, its undo stack is cut before and after each change, so every action
 * is its own undo step.
 */
package br.com.ralvaza

import android.text.Spannable
import android.view.inputmethod.BaseInputConnection
import android.widget.EditText

/**
 * Executores comuns que transformam o EditText aplicando as funções puras de MarkdownText.
 */
object MarkdownActions {

    /**
     * Shared path for every formatting action: the transform gets the current text and selection,
     * and its result goes through applyResult.
     */
    private fun aplica(e: EditText, transform: (TextEdit) -> TextEdit) {
        val pilha = (e as? NoteEditText)?.pilhaDesfazer
        pilha?.cut()
        val atual = TextEdit(e.text.toString(), e.selectionStart, e.selectionEnd)
        applyResult(e, transform(atual))
        // Corta o histórico antes e depois: a formatação fica como um marco
        // próprio no desfazer.
        pilha?.cut()
    }

    /**
     * Aplica as edições de linha no EditText preservando o cursor e suas âncoras.
     * Marca a fronteira do desfazer antes e depois.
     */
    fun applyEdits(e: EditText, edits: List<LineEdits.Edit>) {
        if (edits.isEmpty()) return
        // Both selection ends are mapped before the buffer changes, so they are computed against
        // the original offsets.
        val novoInicio = LineEdits.map(edits, e.selectionStart)
        val novoFim = LineEdits.map(edits, e.selectionEnd)
        val pilha = (e as? NoteEditText)?.pilhaDesfazer
        pilha?.cut()
        // Aplica de trás para frente para que os índices das edições anteriores
        // continuem válidos.
        BaseInputConnection.removeComposingSpans(e.text as Spannable)
        for (ed in edits.asReversed()) e.text.replace(ed.start, ed.end, ed.text)
        val len = e.text.length
        e.setSelection(novoInicio.coerceIn(0, len), novoFim.coerceIn(0, len))
        pilha?.cut()
    }

    /** Substitui o conteúdo do EditText pelo resultado, preservando o cursor. */
    fun applyResult(e: EditText, r: TextEdit) {
        // Troca só a fatia que mudou em vez de refazer o buffer inteiro.
        val antigo = e.text.toString()
        val d = br.com.ralvaza.TextDiff.between(antigo, r.text)
        // An empty diff means the texts are equal, e.g. start = oldEnd = newEnd = 5, so no replace
        // is made.
        if (d.start != d.oldEnd || d.start != d.newEnd) {
            e.text.replace(d.start, d.oldEnd, r.text, d.start, d.newEnd)
        }
        val len = e.text.length
        // Clamping keeps an offset such as 12 in a 10-character text from making setSelection
        // throw.
        e.setSelection(r.start.coerceIn(0, len), r.end.coerceIn(0, len))
    }

    /**
     * depois defaults to antes, so wrap(e, "**") puts the same marker on both sides.
     */
    fun wrap(e: EditText, antes: String, depois: String = antes) =
        aplica(e) { MarkdownText.wrap(it, antes, depois) }

    fun toggleLinePrefix(e: EditText, prefixo: String) =
        aplica(e) { MarkdownText.toggleLinePrefix(it, prefixo) }

    fun cycleHeading(e: EditText) = aplica(e) { MarkdownText.cycleHeading(it) }
    fun indent(e: EditText) = aplica(e) { MarkdownText.indent(it) }
    fun outdent(e: EditText) = aplica(e) { MarkdownText.outdent(it) }
    fun toggleQuote(e: EditText) = aplica(e) { MarkdownText.toggleQuote(it) }
    fun toggleCodeBlock(e: EditText) = aplica(e) { MarkdownText.toggleCodeBlock(it) }
    fun horizontalRule(e: EditText) = aplica(e) { MarkdownText.horizontalRule(it) }
    fun table(e: EditText) = aplica(e) { MarkdownText.table(it) }
    fun insert(e: EditText, s: String) = aplica(e) { MarkdownText.insert(it, s) }
}
