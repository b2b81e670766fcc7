/*
 * Checks the functions under flash review and bases, using hand-built rows and cards. It covers
 * the review queue's requeue and refresh, and how rows split into board lanes, groups, table
 * columns and card lines. It also covers which editor a cell gets, what value it writes, and how
 * dates place rows on the calendar and timeline. The last test opens a real Vault over files in
 * app storage to read a base, meet a damaged one and write a cell back into a note.
 */
package br.com.ralvaza

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.LocalDate
import java.time.YearMonth

/** The rules under the review queue and the bases' layouts and cell edits. */
@RunWith(RobolectricTestRunner::class)
class FlashBasesRulesTest {
    /**
     * Passes p as both of its first two arguments, with no cells; the assertions read it back as
     * path.
     */
    private fun row(p: String, group: String = "", date: String = "", end: String = "") = BaseRow(p, p, emptyList(), group = group, date = date, end = end)
    /**
     * Cards start with intervals 0, 1, 3 and 7 unless given others.
     */
    private fun card(id: String, iv: List<Int> = listOf(0, 1, 3, 7)) = FlashCard("n.md", "N", id, "q$id", "a$id", iv)

    @Test
    fun theQueueRequeuesAgainWithoutIntervalsAndRefreshesOnlyThatCopy() {
        val a = card("a"); val b = card("b")
        val fila = mutableListOf(a, b)
        // Grade 1 moves the head card to the back and returns that same instance with its
        // intervals cleared.
        val volta = FlashQueue.answer(fila, 1)!!
        assertEquals(listOf("b", "a"), fila.map { it.id })
        assertSame(volta, fila[1])
        assertEquals(emptyList<Int>(), volta.intervals)
        FlashQueue.refresh(fila, volta.copy(), listOf(9)) // an equal copy is not the card in the queue
        assertEquals(emptyList<Int>(), fila[1].intervals)
        FlashQueue.refresh(fila, volta, listOf(0, 2, 4, 8))
        assertEquals(listOf(0, 2, 4, 8), fila[1].intervals)
        // Another grade drops the head card (b by now) and returns null.
        assertNull(FlashQueue.answer(fila, 3))
        assertEquals(listOf("a"), fila.map { it.id })
    }

    @Test
    fun boardLanesTableGroupsAndCards() {
        val rows = listOf(row("1", "feito"), row("2", "extra"), row("3", "todo"), row("4", ""), row("5", "extra"))
        // Declared order first (a repeat once, an empty one dropped), then the others as they come.
        assertEquals(listOf("todo", "feito", "extra", ""), boardLanes(listOf("todo", "nunca", "feito", "todo"), rows).map { it.value })
        // With no declared order, lanes follow first appearance, and each lane keeps its rows in
        // input order.
        assertEquals(listOf("2", "5"), boardLanes(emptyList(), rows).first { it.value == "extra" }.rows.map { it.path })
        // An empty field puts every row into one group whose value is empty.
        assertEquals(listOf(""), groupRows(rows, "").map { it.value })
        // A non-empty field groups rows by their group value, in first-seen order.
        assertEquals(listOf("feito", "extra", "todo", ""), groupRows(rows, "status").map { it.value })
        val cols = listOf(BaseColumn("title", "Title"), BaseColumn("s", "S", labels = mapOf("x" to "Xis")), BaseColumn("n", "N"))
        // Gives the indexes after the title column: 1 and 2.
        assertEquals(listOf(1, 2), tableColumns(cols))
        // Cells line up with columns by index. The title cell is skipped, and a value with a label
        // shows the label, so x shows as Xis.
        assertEquals(listOf("S: Xis", "N: 3"), cardLines(cols, listOf("T", "x", "3")))
        // An empty cell gives no line.
        assertEquals(listOf("N: 3"), cardLines(cols, listOf("T", "", "3")))
        // A row with fewer cells than columns gives lines only for the cells it has. y has no
        // label and shows as is.
        assertEquals(listOf("S: y"), cardLines(cols, listOf("T", "y")))
        // An unknown layout name falls back to LIST.
        assertEquals(BaseForm.LIST, baseFormOf("kanban"))
        assertEquals(BaseForm.GALLERY, baseFormOf("gallery"))
        // A short value gets 6 characters, and a 40-character value is held to 28.
        assertEquals(6, tableColumnChars("N", listOf("ab")))
        assertEquals(28, tableColumnChars("N", listOf("x".repeat(40))))
        // A named tone maps to a fixed colour and #RRGGBB is read as hex. Five digits give null.
        assertEquals(0x30A46C, toneRgb("green")); assertEquals(0x123456, toneRgb("#123456")); assertNull(toneRgb("#12345"))
    }

    @Test
    fun cellEditorsAndTheValuesTheyWrite() {
        // A column without readOnly = false gets no editor.
        assertEquals(CellEditor.NONE, cellEditorOf(BaseColumn("d", "D", "checkbox")))
        assertEquals(CellEditor.CHECKBOX, cellEditorOf(BaseColumn("d", "D", "checkbox", readOnly = false)))
        // A select with no options falls back to a text editor, while one option is enough for
        // SELECT. The fourth positional argument is readOnly.
        assertEquals(CellEditor.TEXT, cellEditorOf(BaseColumn("s", "S", "select", readOnly = false)))
        assertEquals(CellEditor.SELECT, cellEditorOf(BaseColumn("s", "S", "select", false, listOf("a"))))
        assertEquals(CellEditor.DATE, cellEditorOf(BaseColumn("d", "D", "date", readOnly = false)))
        // A trimmed yes in any case flips to false. Anything else, the empty value included,
        // becomes true.
        assertEquals("false", toggled(" Yes ")); assertEquals("true", toggled("no")); assertEquals("true", toggled(""))
        // A list column splits on commas and drops blank pieces. A select value stays one pill
        // even with a comma, and a plain column gives none.
        assertEquals(listOf("a", "b"), pillValues(BaseColumn("l", "L", "list"), " a, ,b "))
        assertEquals(listOf("a, b"), pillValues(BaseColumn("s", "S", "select"), "a, b"))
        assertEquals(emptyList<String>(), pillValues(BaseColumn("t", "T"), "a"))
        val d = LocalDate.of(2026, 5, 7)
        // The picked date replaces the date part, while the time and its separator, space or T,
        // stay.
        assertEquals("2026-05-07 09:30", dateValue("2026-01-02 09:30", d))
        assertEquals("2026-05-07T09:30:15", dateValue("2026-01-02T09:30:15", d))
        assertEquals("2026-05-07", dateValue("2026-01-02", d))
        // When the text does not begin with a date, only the new date is written and the time is
        // dropped.
        assertEquals("2026-05-07", dateValue("ontem 09:30", d))
    }

    @Test
    fun calendarAndTimelineDays() {
        val d = LocalDate.of(2026, 3, 10)
        // A leading ISO date is read even with a time after it. Other formats and blank text give
        // null.
        assertEquals(d, parseDay("2026-03-10T08:00")); assertNull(parseDay("10/03/2026")); assertNull(parseDay(" "))
        // e ends five days before it starts, and c has no readable date.
        val rows = listOf(row("a", date = "$d", end = "${d.plusDays(2)}"), row("b", date = "${d.plusDays(4)}"),
            row("c", date = "x"), row("e", date = "${d.plusDays(1)}", end = "${d.minusDays(5)}"), row("f", date = "$d"))
        // Rows are keyed by start date only, in input order. a's end adds no key, so the keys are
        // d, d+1 and d+4.
        assertEquals(listOf("a", "f"), notesByDay(rows)[d]!!.map { it.path })
        assertEquals(3, notesByDay(rows).size)
        // The month of the date nearest today is chosen: 10 March is closer to 2 April than 30
        // January is. With no dates, today's month is used.
        assertEquals(YearMonth.of(2026, 3), initialMonth(setOf(LocalDate.of(2026, 1, 30), d), LocalDate.of(2026, 4, 2)))
        assertEquals(YearMonth.of(2026, 4), initialMonth(emptySet(), LocalDate.of(2026, 4, 2)))
        val t = timelineOf(rows)!!
        // The timeline starts at the earliest date, and d to d+4 inclusive makes five days.
        assertEquals(d, t.start); assertEquals(5, t.days)
        // Offsets count from the start. a spans three days inclusive, and e's end before its start
        // leaves it one day. Bars are ordered by offset.
        assertEquals(listOf("a" to (0 to 3), "f" to (0 to 1), "e" to (1 to 1), "b" to (4 to 1)),
            t.bars.map { it.row.path to (it.offset to it.days) })
        assertEquals(listOf("c"), t.undated.map { it.path })
        // With no dated row there is no timeline.
        assertNull(timelineOf(listOf(row("c", date = "x"))))
        // Given a width, a day gets width over days: 800 over 100 days gives 8. Over 500 days the
        // result would be 1.6, but it is held at 6. Zero days is held at 64.
        assertEquals(24f, timelineDayWidth(100)); assertEquals(8f, timelineDayWidth(100, 800f))
        assertEquals(6f, timelineDayWidth(500, 800f)); assertEquals(64f, timelineDayWidth(0, 800f))
        // When the first pair lies wholly after the second the result is 1, wholly before is -1,
        // and overlapping is 0. A zero-width second pair also gives 0.
        assertEquals(1, timelineBarSide(320f, 400f, 100f, 200f)); assertEquals(-1, timelineBarSide(10f, 90f, 100f, 200f))
        assertEquals(0, timelineBarSide(150f, 400f, 100f, 200f)); assertEquals(0, timelineBarSide(900f, 950f, 0f, 0f))
    }

    @Test
    fun aBaseQueryReadsColumnsRowsAndErrors() {
        val ctx = RuntimeEnvironment.getApplication()
        val dir = File(ctx.filesDir, "vault").apply { mkdirs() }
        File(dir, "a.md").writeText("---\ns: x\n---\n# A\n")
        File(dir, "b.lnq").writeText("""{"columns": [{"field": "title"}, {"field": "s", "kind": "select", "options": ["x"]}],
            "views": [{"id": "v", "layout": "board", "groupBy": "s"}]}""")
        File(dir, "mau.lnq").writeText("{")
        // Fills in nativeLibraryDir under dataDir only when it is null, before Vault.open runs.
        ctx.applicationInfo.let { it.nativeLibraryDir = it.nativeLibraryDir ?: it.dataDir + "/lib" }
        val vault = runBlocking { Vault.open(ctx) }
        try {
            val r = runBlocking { vault.baseQuery("b.lnq", "") }
            // The base's one view becomes active, and the select's options become the board
            // groups.
            assertEquals("v", r.active); assertEquals("board", r.layout); assertEquals(listOf("x"), r.groups)
            // The title column is read-only and the select column is editable.
            assertEquals(listOf(true, false), r.columns.map { it.readOnly })
            // The title cell comes from the note's heading, and s comes from its front matter.
            assertEquals(listOf("A", "x"), r.rows.single { it.path == "a.md" }.cells)
            val e = runCatching { runBlocking { vault.baseQuery("mau.lnq", "") } }.exceptionOrNull()
            // The damaged file surfaces as an IllegalStateException with the message cannot-read.
            assertTrue(e is IllegalStateException && e.message == "cannot-read")
            runBlocking { vault.baseSetCell("a.md", "s", "y") }
            // The new value replaces the old one inside the note's front matter at the top of the
            // file.
            assertTrue(File(dir, "a.md").readText().startsWith("---\ns: y\n---\n"))
        } finally { runBlocking { vault.close() } }
    }
}
