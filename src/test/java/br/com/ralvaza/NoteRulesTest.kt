/*
 * Robolectric tests of the rules under the note editor: text and line diffs, undo groups, Markdown
 * formatting, find and replace with highlights, note sessions, queued writes, and merging on save.
 * Most tests call pure helpers and compare exact text and caret pairs. The undo and save tests
 * drive a real EditText built from ctx. NoteSessions and NoteWrites are used through their type
 * names, and each test gives them its own keys.
 */
package br.com.ralvaza

import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.widget.EditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.io.IOException
import java.time.Duration

/** The rules under the note jobs: diffs, undo, Markdown actions, find, sessions, writes and saving. */
@RunWith(RobolectricTestRunner::class)
class NoteRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun diffsTouchOnlyWhatChangedAndKeepTheCaret() {
        // An emoji changed in place is replaced whole, never half a surrogate pair.
        assertEquals(TextDiff(1, 3, 3), TextDiff.between("a\uD83D\uDE00b", "a\uD83D\uDE01b"))
        // The shared prefix "aa" is kept, so the change starts at 2 and adds one char; both
        // expectations fit (start, old end, new end).
        assertEquals(TextDiff(2, 2, 3), TextDiff.between("aa", "aaa"))

        val old = "a\nb\nc\nd\n"
        val new = "a\nB\nc\nd\ne\n"
        val edits = LineEdits.between(old, new)
        // Edit(2, 3, "B") replaces only the "b" and keeps its newline; the "e\n" goes in at 8, the
        // old text's length.
        assertEquals(listOf(LineEdits.Edit(2, 3, "B"), LineEdits.Edit(8, 8, "e\n")), edits)
        assertEquals(new, LineEdits.apply(old, edits))
        // Offsets before the edits stay put, and 8, at the insertion point, moves past the two
        // inserted chars to 10.
        assertEquals(listOf(1, 2, 6, 10), listOf(1, 2, 6, 8).map { LineEdits.map(edits, it) })

        // Text from outside goes into the field as those edits, and the caret stays on its word.
        val field = EditText(ctx).apply { setText("x\nabc\ndef"); setSelection(7) }
        MarkdownActions.applyEdits(field, LineEdits.between(field.text.toString(), "w\nx\nabc\ndef"))
        // The caret at 7, on "e" of "def", moves by the two chars of "w\n" to 9.
        assertEquals("w\nx\nabc\ndef" to 9, field.text.toString() to field.selectionStart)
    }

    @Test
    fun undoAndRedoStepThroughTheEditorsEditGroups() {
        val state = EditorState()
        val saved = ArrayList<String>()
        // Invoking the factory with ctx sets state.field, and every text it reports is added to
        // saved.
        EditorFieldFactory(state, "abc", AppSettings(), false, 16f, 0, 0, MarkdownHighlight.State(), { saved += it }, { _, _ -> false })(ctx)
        val field = state.field!!.apply { setSelection(3) }
        fun type(s: String) = field.text.insert(field.selectionEnd, s)
        // A five-second gap between keystrokes starts a new undo group, so "de" and "f" are
        // separate steps.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        type("d"); type("e")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        type("f")
        // A formatting action is its own step even while typing fast.
        field.setSelection(0, 3)
        MarkdownActions.wrap(field, "**")
        assertEquals("**abc**def", field.text.toString())
        // Undo steps, in order: the wrap, then "f", then "de".
        state.undo()
        assertEquals("abcdef", field.text.toString())
        state.undo()
        assertEquals("abcde", field.text.toString())
        state.undo()
        assertEquals("abc", field.text.toString())
        assertFalse(state.canUndo)
        state.redo()
        // Redo brings back "de" with the caret at its end, 5.
        assertEquals("abcde" to 5, field.text.toString() to field.selectionStart)
        // Every step reaches the caller, so undone text is saved too.
        assertEquals("abcde", saved.last())
        // Typing after an undo drops the redo history.
        type("X")
        assertFalse(state.canRedo)
        assertTrue(state.canUndo)
    }

    @Test
    fun markdownActionsFormatAndLeaveBlankLinesWhole() {
        // The selection "farinha" (2..9) shifts by the two-char marker to 4..11, and wrapping
        // again removes the markers.
        val bold = MarkdownText.wrap(TextEdit("a farinha b", 2, 9), "**")
        assertEquals(TextEdit("a **farinha** b", 4, 11), bold)
        assertEquals(TextEdit("a farinha b", 2, 9), MarkdownText.wrap(bold, "**"))
        // With no selection and distinct open and close markers, the caret lands between them, at
        // 3.
        assertEquals(TextEdit("x[[]]", 3), MarkdownText.wrap(TextEdit("x", 1), "[[", "]]"))
        // Inserting on a blank line adds no extra line break: "---" follows the existing blank
        // line and the caret ends at 7.
        assertEquals(TextEdit("ab\n\n---", 7), MarkdownText.insert(TextEdit("ab\n\n", 4, 4), "---"))
        // Heading, Enter, indent and outdent on or under blank lines: no list, no crash.
        assertEquals("# Bolo", MarkdownText.cycleHeading(TextEdit("Bolo", 0)).text)
        assertNull(MarkdownText.continueList("a\n\n", 2))
        assertEquals("x\n\n\n", MarkdownText.indent(TextEdit("x\n\n\n", 3)).text)
        // Outdent strips the two leading spaces of "b" and leaves the blank line alone.
        assertEquals("a\n\nb", MarkdownText.outdent(TextEdit("a\n\n  b", 5)).text)
    }

    @Test
    fun findMatchesWithoutOverlapAndReplacesKeepingTheCaret() {
        // Matching ignores case and does not overlap: "aAaa" matches at 0 and 2, but not at 1.
        assertEquals(listOf(0, 2), FindText.matches("aAaa", "aa"))
        assertEquals(emptyList<Int>(), FindText.matches("abc", ""))
        // The caret at 4 sits after the first "ab", which grows by one char, so it moves to 5; a
        // caret inside a match (1 in "abab") ends after that match's replacement.
        assertEquals(TextEdit("xyz xx xyz", 5), FindText.replaceAll(TextEdit("ab xx ab", 4), "ab", "xyz"))
        assertEquals(TextEdit("ZZ", 1), FindText.replaceAll(TextEdit("abab", 1), "AB", "Z"))
        val none = TextEdit("abc", 1)
        // With no match the same instance comes back, not a copy.
        assertSame(none, FindText.replaceAll(none, "q", "z"))
        // replaceAt(edit, start 4, length 3, text) replaces "dog" and puts the caret after "bird",
        // at 8.
        assertEquals(TextEdit("cat bird", 8), FindText.replaceAt(TextEdit("cat dog", 0), 4, 3, "bird"))

        // Highlights: the current match gets its own colour, stale offsets and other spans are left.
        val text = SpannableStringBuilder("abcabc")
        val bold = StyleSpan(1)
        text.setSpan(bold, 0, 1, 0)
        // The offsets 0 and 3 get length-3 marks; 9 lies past the six chars and is skipped. Index
        // 1, offset 3, is the current match and gets colour 20, while the others get 10.
        FindHighlight.mark(text, listOf(0, 3, 9), 3, 1, 10, 20)
        assertEquals(listOf(0 to 10, 3 to 20), text.getSpans(0, 6, FindMark::class.java).map { text.getSpanStart(it) to it.backgroundColor })
        FindHighlight.clear(text)
        // clear removes only FindMark spans; the bold span stays.
        assertEquals(listOf<Any>(bold), text.getSpans(0, 6, Any::class.java).toList())
    }

    @Test
    fun sessionsFollowRenamesAndCountOpenScreens() {
        // Renames chain, so a session opened as "s/a.md" resolves to "s/c.md".
        NoteSessions.renamed("s/a.md", "s/b.md")
        NoteSessions.renamed("s/b.md", "s/c.md")
        assertEquals("s/c.md", NoteSessions.current("s/a.md"))
        NoteSessions.deleted("s/c.md")
        assertNull(NoteSessions.isOpen("s/a.md"))
        NoteSessions.created("s/c.md")
        assertEquals("s/c.md", NoteSessions.rev("s/a.md"))

        // Opens are counted, so two opens need two closes before the key stops being current.
        NoteSessions.open("k")
        NoteSessions.open("k")
        NoteSessions.close("k")
        assertTrue(NoteSessions.isCurrent("k"))
        NoteSessions.close("k")
        assertFalse(NoteSessions.isCurrent("k"))
    }

    @Test
    fun writesRunOnlyTheLatestBlockAndRetryAFailedOne() = runBlocking {
        val log = ArrayList<String>()
        NoteWrites.schedule("w1", 10_000) { log += "old" }
        // Scheduling again on the same key replaces the pending block, so the 10 000 ms "old"
        // block never runs.
        NoteWrites.schedule("w1", 10) { log += "new" }
        NoteWrites.await("w1")
        assertEquals(listOf("new"), log)

        var tries = 0
        // The first run throws; its message is kept in failures under the key until flush reruns
        // the block and it succeeds.
        NoteWrites.schedule("w2", 0) { if (++tries == 1) throw IOException("disk full") }
        NoteWrites.await("w2")
        assertEquals("disk full", NoteWrites.failures.value["w2"])
        NoteWrites.flush("w2")
        NoteWrites.await("w2")
        assertEquals(2 to null, tries to NoteWrites.failures.value["w2"])

        // An exclusive block waits for the key's pending write, which runs at once.
        NoteWrites.schedule("w3", 10_000) { log += "write" }
        NoteWrites.withExclusive("w3") { log += "exclusive" }
        // "write" comes before "exclusive" although its delay was 10 000 ms.
        assertEquals(listOf("new", "write", "exclusive"), log)
    }

    @Test
    fun savingOverAChangedFileMergesTheOtherSideIntoTheField() {
        ctx.applicationInfo.let { it.nativeLibraryDir = it.nativeLibraryDir ?: it.dataDir + "/lib" }
        val vault = runBlocking { Vault.open(ctx) }
        val file = File(vault.root, "n.md")
        val field = EditText(ctx)
        val copies = ArrayList<String>()
        // The last lambda collects the vault-relative paths of conflict copies that the save
        // writes.
        val disk = EditorDisk(vault, { "n.md" }, { vault.writeKey("n.md") }, { "" }, { field }, { null }, {}, { copies += it })
        // Puts theirs on disk and mine in the field with the caret at its end, then sets base as
        // the common ancestor for the merge.
        fun save(base: String, mine: String, theirs: String) {
            file.writeText(theirs)
            field.setText(mine)
            field.setSelection(mine.length)
            disk.base.set(base)
            // The save reports back on the main thread, so that thread keeps running meanwhile.
            val job = CoroutineScope(Dispatchers.IO).launch { disk.save(mine) }
            while (!job.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            shadowOf(Looper.getMainLooper()).idle()
        }
        save("a\nb\nc\n", "A\nb\nc\n", "a\nb\nC\n")
        assertEquals("A\nb\nC\n", file.readText())
        assertEquals("A\nb\nC\n" to 6, field.text.toString() to field.selectionStart)
        // After the save, base holds the merged text, so the next save merges against it.
        assertEquals("A\nb\nC\n", disk.base.get())
        assertTrue(copies.isEmpty())

        // Both sides changed the same line: the other side is kept as a copy and this text wins.
        save("a\n", "mine\n", "theirs\n")
        assertEquals("mine\n", file.readText())
        assertEquals("theirs\n", File(vault.root, copies.single()).readText())
    }
}
