/*
 * Plain JUnit tests of the pure helpers under the note extras: the properties form, conflict copy
 * plans, line diffs, scan and camera file names, and connection labels. Each test builds small
 * inputs and compares them with exact expected values. The first two tests share the `loaded`
 * fixture, which holds one property of each kind.
 */
package br.com.ralvaza

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.LocalDateTime

/** The rules under the note extras: properties form, conflict copies, line diff, scan and camera names. */
class NoteExtrasRulesTest {
    /**
     * Only the first three entries name their kind; the test expects the last three to come out as
     * Checkbox, Date and Number from their values "true", "2026-03-05" and "12.5".
     */
    private val loaded = listOf(
        NoteProp("tipo", "a", emptyList(), false, "text"),
        NoteProp("tags", "", listOf("x", "y"), false, "list"),
        NoteProp("meta", "a: 1", emptyList(), true, "nested"),
        NoteProp("feito", "true", emptyList(), false),
        NoteProp("dia", "2026-03-05", emptyList(), false),
        NoteProp("nota", "12.5", emptyList(), false),
    )

    @Test
    fun propsFormTurnsOnlyTheEditedRowsIntoOperations() {
        val rows = PropsForm.rows(loaded)
        assertEquals(
            listOf(PropKind.Text, PropKind.List, PropKind.Nested, PropKind.Checkbox, PropKind.Date, PropKind.Number),
            rows.map { it.kind },
        )
        assertEquals(emptyList<PropOp>(), PropsForm.ops(loaded, rows))
        // The nested row's value changes to "z" and rows 4 and 5 are untouched, yet neither shows
        // up in the expected operations below. The new checkbox keyed " novo " becomes
        // SetValue("novo", "false"), with its key trimmed, and the removed new row "tmp" yields
        // nothing.
        val edited = listOf(
            rows[0].copy(value = "b"), rows[1].copy(items = listOf("x")), rows[2].copy(value = "z"),
            rows[3].copy(removed = true), rows[4], rows[5],
            PropsForm.newRow(PropKind.Checkbox).copy(key = " novo "),
            PropsForm.newRow(PropKind.Text).copy(key = "tmp", removed = true),
        )
        assertEquals(
            listOf(PropOp.SetValue("tipo", "b"), PropOp.SetList("tags", listOf("x")), PropOp.Remove("feito"), PropOp.SetValue("novo", "false")),
            PropsForm.ops(loaded, edited),
        )
    }

    @Test
    fun propsFormSavesOnlyWithValidUniqueNewKeys() {
        // A blank key is reported as Empty rather than Invalid, while " a" with text after its
        // space is Invalid.
        assertEquals(KeyProblem.Empty, PropsForm.keyProblem("  ", emptyList()))
        for (bad in listOf(" a", "a:b", "-a", "a#", "a\tb")) assertEquals(bad, KeyProblem.Invalid, PropsForm.keyProblem(bad, emptyList()))
        assertEquals(KeyProblem.Duplicate, PropsForm.keyProblem("tipo", listOf("tipo")))
        assertNull(PropsForm.keyProblem("lugar", listOf("tipo")))

        val rows = PropsForm.rows(loaded)
        val again = PropsForm.newRow(PropKind.Text).copy(key = "tipo")
        assertFalse(PropsForm.canSave(rows + again))
        // A removed row frees its key, so a new row may reuse "tipo".
        assertTrue(PropsForm.canSave(listOf(rows[0].copy(removed = true), again)))
        // A new row with an empty key blocks saving unless it is removed, as the next line shows.
        assertFalse(PropsForm.canSave(rows + PropsForm.newRow(PropKind.Text)))
        assertTrue(PropsForm.canSave(rows + PropsForm.newRow(PropKind.Text).copy(removed = true)))
    }

    @Test
    fun propsFormDatesKeepTheirTime() {
        // The leading space and the time after "T" are both tolerated.
        assertEquals(LocalDate.of(2026, 3, 5), PropsForm.dateOf(" 2026-03-05T10:00"))
        assertNull(PropsForm.dateOf("amanhã"))
        // Only the date part is replaced and " 10:00" stays; a value that is not a date is
        // replaced by the bare date.
        assertEquals("2027-01-02 10:00", PropsForm.withDate("2026-03-05 10:00", LocalDate.of(2027, 1, 2)))
        assertEquals("2027-01-02", PropsForm.withDate("amanhã", LocalDate.of(2027, 1, 2)))
        // The input is split on commas, each piece is trimmed and blank pieces are dropped.
        assertEquals(listOf("a", "b", "c"), PropsForm.addItems(listOf("a"), " b, ,c "))
        assertTrue(PropsForm.isChecked(" Yes ") && !PropsForm.isChecked("false"))
    }

    @Test
    fun conflictPlanAlwaysTrashesTheCopyAndWritesItOnlyWhenKept() {
        // plan takes (keep, copy, original) and returns Plan(original, copy, write); the third
        // field is true only for Keep.Copy.
        assertEquals(ConflictCopy.Plan("a/n.md", "a/n (PC).md", true), ConflictCopy.plan(ConflictCopy.Keep.Copy, "a/n (PC).md", "a/n.md"))
        assertEquals(ConflictCopy.Plan("a/n.md", "a/n (PC).md", false), ConflictCopy.plan(ConflictCopy.Keep.Original, "a/n (PC).md", "a/n.md"))
    }

    @Test
    fun lineDiffMarksRemovedAndAddedLines() {
        // CRLF counts as a line break, and a final newline adds no empty line, but "a\n\n" still
        // has an empty second line.
        assertEquals(listOf("a", "b"), LineDiff.lines("a\r\nb\n"))
        assertEquals(listOf("a", ""), LineDiff.lines("a\n\n"))
        assertEquals(emptyList<String>(), LineDiff.lines(""))
        // Indices refer to each side's own list: old "b" at 1 is removed, and new "B" at 1 and "d"
        // at 3 are added.
        val m = LineDiff.marks(listOf("a", "b", "c"), listOf("a", "B", "c", "d"))
        assertEquals(setOf(1), m.removed)
        assertEquals(setOf(1, 3), m.added)
        assertTrue(LineDiff.marks(listOf("a"), listOf("a")).same)
        // For a swapped pair, "y" is kept as the common line, so old "x" at 0 is removed and new
        // "x" at 1 is added.
        assertEquals(LineDiff.Marks(setOf(0), setOf(1)), LineDiff.marks(listOf("x", "y"), listOf("y", "x")))
        val a = listOf("a", "x", "m", "y", "z")
        val b = listOf("a", "p", "m", "q", "z")
        // Equal ends "a" and "z" and the matching "m" stay unmarked with the default cap.
        assertEquals(LineDiff.Marks(setOf(1, 3), setOf(1, 3)), LineDiff.changed(a, b))
        // Past the cap the whole middle is marked.
        assertEquals(LineDiff.Marks(setOf(1, 2, 3), setOf(1, 2, 3)), LineDiff.changed(a, b, cap = 8))
    }

    @Test
    fun scanAndCameraNamesAndTheBlocksAScanInserts() {
        val t = LocalDateTime.of(2026, 3, 5, 10, 20, 30)
        // With a single page no number is added; page 2 of 3 gets "-2".
        assertEquals("2026-03-05 10-20-30.jpg", ScanInsert.pageName(t, 1, 1))
        assertEquals("2026-03-05 10-20-30-2.jpg", ScanInsert.pageName(t, 2, 3))
        // Recognised text that is only whitespace adds no fenced block.
        assertEquals("![[p.jpg]]", ScanInsert.block("![[p.jpg]]", " \r\n "))
        // Text that contains ``` is fenced with four backticks; CRLF becomes LF and the final
        // newline is dropped.
        assertEquals("![[p.jpg]]\n\n````text\na\nb ```x```\n````", ScanInsert.block("![[p.jpg]]", "a\r\nb ```x```\n"))
        assertEquals("![[p.jpg]]\n\n```text\na\n```", ScanInsert.block("![[p.jpg]]", "a"))
        assertEquals("a\n\nb", ScanInsert.join(listOf("a", "b")))

        // tempFile also empties the camera folder, which is why velha.jpg must be gone.
        val cache = Files.createTempDirectory("cache").toFile()
        File(cache, "camera").mkdirs()
        val velha = File(cache, "camera/velha.jpg").apply { writeText("x") }
        assertEquals(File(cache, "camera/2026-03-05 10-20-30.jpg"), CameraCapture.tempFile(cache, t))
        assertFalse(velha.exists())
    }

    @Test
    fun connectionsLabelAndTheLineAHeadingStartsAt() {
        // The label uses the title, then the file name without folder or ".md", then the fourth
        // field.
        assertEquals("Título", NoteConnections.label(ConnectionLink("a/b.md", "Título", "")))
        assertEquals("b", NoteConnections.label(ConnectionLink("a/b.md", "", "")))
        assertEquals("falta", NoteConnections.label(ConnectionLink("", "", "", "falta")))
        assertEquals(0, NoteConnections.lineOffset("a\nbc\nd", 0))
        assertEquals(5, NoteConnections.lineOffset("a\nbc\nd", 2))
        assertEquals(-1, NoteConnections.lineOffset("a\nbc\nd", 3))
        assertEquals(-1, NoteConnections.lineOffset("a", -1))
    }
}
