/*
 * Records undo snapshots of an EditText's text and cursor, with beforeChange fed by a text watcher
 * and undo and redo applying stored states. Two deques act as stacks: a step pops from one, pushes
 * the current state onto the other and writes the target back as a replacement of only the
 * differing range. The applying flag is raised during that write so the watcher's callbacks are
 * ignored, and lastEdit is reset after every step so the next edit always opens a new group.
 */
package br.com.ralvaza

import android.os.SystemClock
import android.text.Spannable
import android.view.inputmethod.BaseInputConnection
import android.widget.EditText
import kotlin.collections.ArrayDeque

/**
 * Undoable-step history of an [EditText]. When idle (> [GROUP_WINDOW] ms since the last edit)
 * it snapshots the text+cursor *before* the change, so quick typing is grouped into one step.
 *
 * Call [cut] to close the current group.
 */
class EditHistory(private val max: Int = 200) {
    private val undo = ArrayDeque<Pair<String, Int>>()
    private val redo = ArrayDeque<Pair<String, Int>>()
    private var lastEdit = 0L

    /** While undoing/redoing: don't respond to the EditText's own TextWatcher (would re-push states). */
    var applying = false
        private set

    /** Call from the TextWatcher's `beforeTextChanged`, BEFORE the change is applied. */
    fun beforeChange(text: String, cursor: Int) {
        if (applying) return
        val now = SystemClock.uptimeMillis()
        if (now - lastEdit > GROUP_WINDOW) {
            undo.addLast(text to cursor)
            // Drops the oldest snapshot so undo never holds more than max entries.
            if (undo.size > max) undo.removeFirst()
        }
        // Any new edit, even one grouped into an earlier step, discards the redo history.
        redo.clear()
        lastEdit = now
    }

    fun cut() { lastEdit = 0L }
    val canUndo get() = undo.isNotEmpty()
    val canRedo get() = redo.isNotEmpty()

    fun clear() { undo.clear(); redo.clear(); lastEdit = 0L }
    fun undo(e: EditText) = step(e, undo, redo)
    fun redo(e: EditText) = step(e, redo, undo)

    private fun step(e: EditText, de: ArrayDeque<Pair<String, Int>>, para: ArrayDeque<Pair<String, Int>>) {
        val (target, cursor) = de.removeLastOrNull() ?: return
        val cur = e.text.toString()
        para.addLast(cur to e.selectionStart)
        applying = true
        try {
            BaseInputConnection.removeComposingSpans(e.text as Spannable)
            val f = TextDiff.between(cur, target)
            // Replaces only the range from f.start to the old and new ends that TextDiff reports,
            // not the whole text.
            e.text.replace(f.start, f.oldEnd, target, f.start, f.newEnd)
            val c = cursor.coerceIn(0, e.text.length)
            e.setSelection(c)
            e.bringPointIntoView(c)
        } finally {
            applying = false
        }
        lastEdit = 0L
    }

    private companion object {
        const val GROUP_WINDOW = 1000L
    }
}
