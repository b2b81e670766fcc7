/*
 * Covers the rules beneath search, tags, the calendar and task lists. These are due-date buckets
 * and the hiding of board tasks, search filter fields, the name scan with its ranked name match,
 * query terms with highlights and snippets, the tag tree with tag finding and completion, daily
 * folder paths and the month grid. The date is fixed at 13 May 2026, so buckets and periods have
 * fixed answers. The scan runs over a TemporaryFolder.
 */
package br.com.ralvaza

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

/** The rules under search, tags, the calendar and open tasks. */
class SearchTagsDailyTasksRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    private val today = LocalDate.of(2026, 5, 13)
    private fun todo(due: String) = NoteTodo("a.md", 1, "t $due", due)

    @Test
    fun tasksFallIntoDueBucketsInFixedOrderAndBoardTasksHideWithTheFeature() {
        val b = TaskBuckets
        assertEquals(TaskBuckets.Bucket.Overdue, b.of("2026-05-12", today))
        assertEquals(TaskBuckets.Bucket.Today, b.of("2026-05-13", today))
        // 20 May is seven days out and still counts as Week; 21 May is Later.
        assertEquals(TaskBuckets.Bucket.Week, b.of("2026-05-20", today))
        assertEquals(TaskBuckets.Bucket.Later, b.of("2026-05-21", today))
        assertEquals(TaskBuckets.Bucket.NoDate, b.of("", today))
        // A due text that is not an ISO date counts as no date.
        assertEquals(TaskBuckets.Bucket.NoDate, b.of("amanhã", today))
        val tasks = listOf(todo(""), todo("2026-06-30"), todo("2026-05-01"), todo("2026-05-14"), todo("2026-04-01"))
        // group keeps the fixed order Overdue, Today, Week, Later, NoDate and leaves out empty
        // buckets, here Today.
        assertEquals(
            listOf(TaskBuckets.Bucket.Overdue to 2, TaskBuckets.Bucket.Week to 1, TaskBuckets.Bucket.Later to 1,
                TaskBuckets.Bucket.NoDate to 1),
            b.group(tasks, today).map { it.first to it.second.size },
        )
        // counts keeps only Overdue and Week; Later and NoDate are not counted.
        assertEquals(listOf(TaskBuckets.Bucket.Overdue to 2, TaskBuckets.Bucket.Week to 1), b.counts(tasks, today))
        // With the Tasks feature off, the tasks of boards leave the list and the total.
        val open = OpenTasks(9, listOf(todo(""), NoteTodo("P/Obra.lnt/notes/g1.md", 3, "card", "")))
        // Only the board task leaves, and the total drops by one, from 9 to 8.
        assertEquals(OpenTasks(8, listOf(todo(""))), AppSettings.visibleTasks(open, AppSettings(disabled = setOf(Feature.Tasks))))
        assertEquals(open, AppSettings.visibleTasks(open, AppSettings()))
    }

    @Test
    fun searchFiltersSendOnlyActiveFieldsWithThePeriodAsAStartDate() {
        // With no filter set, there are no fields.
        assertEquals(emptyMap<String, String>(), SearchFilters().fields(today))
        assertEquals(
            mapOf("folder" to "Projetos/2026", "tag" to "work/x", "since" to "2026-04-13", "kind" to "daily"),
            SearchFilters("Projetos/2026", "work/x", SearchPeriod.Month, SearchKind.Daily).fields(today),
        )
        // Week goes back 7 days and Year one year.
        assertEquals("2026-05-06", SearchFilters(period = SearchPeriod.Week).fields(today)["since"])
        assertEquals("2025-05-13", SearchFilters(period = SearchPeriod.Year).fields(today)["since"])
        assertEquals("package", SearchFilters(kind = SearchKind.Package).fields(today)["kind"])
    }

    @Test
    fun nameScanWalksTheTreeAndNameMatchRanksByWordBoundary() {
        val root = tmp.root
        File(root, "Projetos/Velho").mkdirs()
        // ".git" and everything in it is skipped.
        File(root, ".git").mkdirs()
        File(root, ".git/notas.md").writeText("")
        File(root, "Projetos/notas.md").writeText("")
        File(root, "Projetos/Velho/minhas-notas.md").writeText("")
        File(root, "Projetos/keynotas.md").writeText("")
        // The board folder Quadro.lnt is listed, but notas.md inside it is not.
        File(root, "Quadro.lnt").mkdirs()
        File(root, "Quadro.lnt/notas.md").writeText("")
        val all = NameSearch.scan(root)
        assertEquals(
            setOf("Projetos", "Projetos/Velho", "Projetos/notas.md", "Projetos/Velho/minhas-notas.md",
                "Projetos/keynotas.md", "Quadro.lnt"),
            all.map { it.path }.toSet(),
        )
        // Case is ignored. A name that starts with the term ranks first, one where it follows a
        // hyphen comes next, and one where it sits mid-word comes last.
        assertEquals(listOf("Projetos/notas.md", "Projetos/Velho/minhas-notas.md", "Projetos/keynotas.md"),
            NameMatch(all, "NOTAS")().map { it.path })
        // Every term must be in the name, and a folder name above it does not count.
        assertEquals(listOf("Projetos/Velho/minhas-notas.md"), NameMatch(all, "notas minhas")().map { it.path })
        assertEquals(emptyList<NameEntry>(), NameMatch(all, "velho notas")())
        // A quoted term matches as one run, hyphen included.
        assertEquals(listOf("Projetos/Velho/minhas-notas.md"), NameMatch(all, "\"as-no\"")().map { it.path })
        // Empty quotes leave no term, so nothing matches.
        assertEquals(emptyList<NameEntry>(), NameMatch(all, " \"\" ")())
        // limit caps the result at 2 of the 3 matches.
        assertEquals(2, NameSearch.match(all, "notas", limit = 2).size)
    }

    @Test
    fun queryTermsSplitOnQuotesAndHighlightsMergeOverlaps() {
        assertEquals(listOf("a", "b c", "d"), NameSearch.rawTerms("a \"b c\" d"))
        // Curly quotes group words too.
        assertEquals(listOf("x y"), NameSearch.rawTerms("“x y”"))
        // An unclosed quote runs to the end of the query.
        assertEquals(listOf("uma frase"), NameSearch.rawTerms("\"uma frase"))
        // "aba" at 0..2 and "cate" at 3..6 touch and merge into 0..6; "uva" is 10..12.
        assertEquals(listOf(0..6, 10..12), NameSearch.ranges("Abacate e uva", "aba cate uva"))
        // "bol" at 0..2 and "lo" at 2..3 overlap and merge into 0..3.
        assertEquals(listOf(0..3), NameSearch.ranges("Bolo de", "bol lo"))
        assertEquals(emptyList<IntRange>(), NameSearch.ranges("Bolo", "\"\""))
        val line = "Uma linha bem comprida que antes de chegar ao termo abacate fala de outras coisas"
        // The long line is cut before the term and starts with "…"; the short one is only trimmed.
        assertEquals("…de chegar ao termo abacate fala de outras coisas", NameSearch.snippet(line, "abacate"))
        assertEquals("curta abacate", NameSearch.snippet("  curta abacate ", "abacate"))
        // A file inside a .lnt folder belongs to that board, with the folder above it as parent
        // and the flag set.
        assertEquals(NameSearch.Owner("Quadro.lnt", "Projetos", true), NameSearch.owner("Projetos/Quadro.lnt/cards/a.md"))
        assertEquals(NameSearch.Owner("a.md", "Projetos", false), NameSearch.owner("Projetos/a.md"))
        val hits = listOf(Hit("b.md", 3, "x"), Hit("a.md", 1, "y"), Hit("b.md", 9, "z"))
        // Groups keep the order in which files first appear, and each file's hits keep the given
        // order.
        assertEquals(listOf("b.md" to listOf(hits[0], hits[2]), "a.md" to listOf(hits[1])), NameSearch.groups(hits))
    }

    @Test
    fun tagRowsShowChildrenOfOpenTagsOnly() {
        val tree = listOf(
            TagNode("Casa", "Casa", 2, 0, listOf(TagNode("Cozinha", "Casa/Cozinha", 2, 1, listOf(TagNode("doces", "Casa/Cozinha/doces", 1, 1))))),
            TagNode("work", "work", 1, 1),
        )
        // With nothing open, only top-level tags show, at depth 0.
        assertEquals(listOf("Casa" to 0, "work" to 0), TagSyntax.rows(tree, emptySet()).map { it.node.full to it.depth })
        // The screen keeps the full names of the tags it opened, as the tree gives them.
        assertEquals(
            listOf("Casa" to 0, "Casa/Cozinha" to 1, "work" to 0),
            TagSyntax.rows(tree, setOf("Casa")).map { it.node.full to it.depth },
        )
        // Each open level shows one more depth of children.
        assertEquals(
            listOf("Casa" to 0, "Casa/Cozinha" to 1, "Casa/Cozinha/doces" to 2, "work" to 0),
            TagSyntax.rows(tree, setOf("Casa", "Casa/Cozinha")).map { it.node.full to it.depth },
        )
        // flatten lists every full name depth-first, with no open set.
        assertEquals(listOf("Casa", "Casa/Cozinha", "Casa/Cozinha/doces", "work"), TagSyntax.flatten(tree))
    }

    @Test
    fun tagsAreFoundOutsideCodeAndCompletedAtTheCursor() {
        // A '#' counts only at the start or after whitespace, (, [, > or {, and never right after
        // "[[" or "](".
        val re = TagSyntax.regex("(?<![^\\s(\\[>{])(?<!\\[\\[)(?<!\\]\\()#([\\p{L}\\p{N}_/-]+)")
        // Inline code and a wikilink hold no tags; each range starts at the '#'.
        assertEquals(listOf(0..4, 22..31), TagSyntax.ranges("#casa `#nao` e [[#x]] #café/doce", re))
        assertEquals(emptyList<IntRange>(), TagSyntax.ranges("sem tags", re))
        assertEquals("ab", TagSyntax.queryAt("see #ab", 7))
        assertNull(TagSyntax.queryAt("see #", 5))
        // A '#' right after a letter does not start a tag.
        assertNull(TagSyntax.queryAt("a#ab", 4))
        assertNull(TagSyntax.queryAt("[[#ab", 5))
        // The partial "wo" is replaced, and the cursor lands past the following space, at 12.
        assertEquals(TextEdit("see #work/x more", 12), TagSyntax.complete(TextEdit("see #wo more", 7), "work/x"))
        // At the end of the text a space is added and the cursor goes after it.
        assertEquals(TextEdit("#work ", 6), TagSyntax.complete(TextEdit("#wo", 3), "work"))
        // "work" comes before "home/work", and "Wo" and "x" are left out.
        assertEquals(listOf("work", "home/work"), TagSyntax.filter(listOf("home/work", "Wo", "work", "x"), "wo"))
    }

    @Test
    fun dailyFolderNormalizesAndTheCalendarGridAlignsWeeks() {
        // Outer spaces, leading and trailing slashes and doubled slashes are removed.
        assertEquals("Diário/2024", DailyFolder.normalize("  /Diário//2024/ "))
        // Backslashes become slashes.
        assertEquals("a/b", DailyFolder.normalize("a\\b\\"))
        // A "." segment is dropped, which here leaves an empty path.
        assertEquals("", DailyFolder.normalize("/./"))
        assertEquals(LocalDate.of(2026, 5, 1), DailyNeighbors.dateOf("Diário/2026-05-01.md"))
        // A name that is not an ISO date gives null.
        assertNull(DailyNeighbors.dateOf("Diário/maio.md"))
        // Starting on Sunday puts Saturday last.
        assertEquals(listOf(DayOfWeek.SUNDAY, DayOfWeek.MONDAY, DayOfWeek.SATURDAY),
            CalendarGrid.weekdays(DayOfWeek.SUNDAY).let { listOf(it[0], it[1], it[6]) })
        // April 2026 starts on a Wednesday: two blanks with Monday first, three with Sunday first.
        val mon = CalendarGrid.weeks(YearMonth.of(2026, 4), DayOfWeek.MONDAY)
        assertEquals(listOf(null, null, 1, 2, 3, 4, 5), mon.first())
        // The last week is padded with nulls after the 30th.
        assertEquals(listOf(27, 28, 29, 30, null, null, null), mon.last())
        assertEquals(listOf(null, null, null, 1, 2, 3, 4), CalendarGrid.weeks(YearMonth.of(2026, 4), DayOfWeek.SUNDAY).first())
        // February 2026 starts on a Sunday and fills exactly four weeks.
        assertEquals(4, CalendarGrid.weeks(YearMonth.of(2026, 2), DayOfWeek.SUNDAY).size)
    }
}
