/*
 * Drives the app from its start under Robolectric to check search, tags, the calendar with daily
 * notes and the open-task list, plus two direct calls on Vault and DailyFolderPrefs. Each test
 * first writes Markdown files under the files/vault folder with note, then calls start, and only
 * then taps and types through AppDriver. Assertions pass predicates over the screen's texts to
 * app.shows, or read the note files back from disk. After each test, finish closes everything
 * AppDriver opened.
 */
package br.com.ralvaza

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.LocalDate

/** Search, tags, the calendar with daily notes and the open tasks, reached from the app's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTagsDailyTasksTest {
    /**
     * Both getters are evaluated on each access, so they follow whatever application Robolectric
     * has set up for the current test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val vault get() = File(ctx.filesDir, "vault")
    /**
     * Fixed when the test instance is built. Daily note names are this date's ISO year-month-day
     * form followed by ".md".
     */
    private val today = LocalDate.now()

    private lateinit var app: AppDriver

    @After
    fun finish() = AppDriver.finishAll()

    /**
     * Creates any missing parent folders, so a path such as "Projetos/Plano.md" also creates the
     * folder. Returns the written File.
     */
    private fun note(rel: String, text: String) = File(vault, rel).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Each press in this class taps with last = true.
     */
    private fun press(label: String) = app.tap(label, last = true)

    /**
     * Seeing Back or Home confirms the app got past launch before any test taps. abrir is passed
     * unchanged to AppDriver.
     */
    private fun start(abrir: String? = null) {
        app = AppDriver(abrir)
        assertTrue(app.shows { it.contains("Back") || it.contains("Home") })
    }

    @Test
    fun searchFindsByBodyAndNameWithAFilterOpensAtTheTermAndCreatesANote() {
        // Both notes mention "abacate" only in their bodies. Only this one sits inside Projetos,
        // which the folder filter below relies on.
        note("Projetos/Plano.md", "# Plano\n\nComprar abacate na feira\n")
        note("Receitas.md", "# Receitas\n\nBolo de abacate #cozinha\n")
        start()
        press("Search")
        app.type("abacate")
        assertTrue(app.shows { it.containsAll(listOf("Comprar abacate na feira", "Bolo de abacate #cozinha")) })
        // Choosing the Projetos folder should keep the body hit from Plano.md and drop the one
        // from Receitas.md.
        press("Folder")
        press("Projetos")
        assertTrue(app.shows { "Comprar abacate na feira" in it && "Bolo de abacate #cozinha" !in it })
        app.type("receitas")
        assertTrue(app.shows { "Receitas.md" in it }) // the name hit, outside the folder filter
        app.type("abacate")
        assertTrue(app.shows { "Comprar abacate na feira" in it })
        // Opening the hit and then switching to Edit checks that the search term reaches the
        // note's own find bar.
        press("Comprar abacate na feira")
        press("Edit")
        assertTrue(app.shows { "1 of 1" in it }) // the note's find bar holds the term
        press("Back")
        assertTrue(app.shows { "Search notes" in it })
        // No note matches this text, so the screen offers to create one.
        app.type("ideia nova")
        assertTrue(app.shows { "Create note" in it })
        press("Create note")
        // The file-name field (NoteName.clean's emptied patterns space the letters out).
        assertTrue(app.shows { s -> s.any { it.filterNot(Char::isWhitespace) == "ideianova.md" } })
    }

    @Test
    fun tagsFromTheMenuAndFromANoteListTheNotesOfATag() {
        // Casa.md uses the bare tag. The other two notes use the nested Casa/Cozinha. The
        // backticked #codigo must not count as a tag.
        note("Casa.md", "# Casa\n\n#Casa\n")
        note("Receitas.md", "# Receitas\n\nBolo #Casa/Cozinha\n")
        note("Plano.md", "# Plano\n\nFeira #Casa/Cozinha #mercado `#codigo`\n")
        start()
        press("More")
        press("Tags")
        // The "3" shown for Casa counts Casa.md and the two notes tagged under Casa/Cozinha.
        assertTrue(app.shows { it.containsAll(listOf("Casa", "3", "mercado")) })
        // Cozinha stays hidden until its parent tag is expanded, and the backticked code never
        // shows up as a tag.
        assertTrue("codigo" !in app.texts() && "Cozinha" !in app.texts())
        press("Expand tag")
        press("Cozinha")
        // The notes of the tag, under its full name.
        assertTrue(app.shows { it.containsAll(listOf("Casa/Cozinha", "Plano", "Receitas")) && "Casa" !in it })
        // The same tag list must also be reachable from a note's Connections view.
        press("Receitas")
        press("Connections")
        press("Casa/Cozinha")
        assertTrue(app.shows { it.containsAll(listOf("Casa/Cozinha", "Plano", "Receitas")) })
    }

    @Test
    fun calendarMarksDaysWithNotesAndTodayIsCreatedInTheDailyFolder() {
        // Stores the daily folder for the "vault" id before the app starts, so the calendar looks
        // inside Diário.
        DailyFolderPrefs.set(ctx, "vault", "Diário")
        // Always a different day in the same month. On the 1st it picks the 2nd, and on any other
        // day it picks the 1st.
        val other = today.withDayOfMonth(if (today.dayOfMonth == 1) 2 else 1)
        note("Diário/$other.md", "outro dia\n")
        val todays = File(vault, "Diário/$today.md")
        start()
        press("Calendar")
        // Collects the labels inside every node marked "Has a note", which yields the day numbers
        // the calendar marks.
        fun marked() = app.nodes().filter { it.config.getOrNull(SemanticsProperties.StateDescription) == "Has a note" }
            .flatMap { n -> n.tree().flatMap { it.labels() } }
        // Only the seeded day is marked, because today's note does not exist yet.
        assertTrue(app.shows { marked() == listOf("${other.dayOfMonth}") })
        press("${today.dayOfMonth}")
        // Tapping an empty day must not create the file until Create is pressed.
        assertFalse(todays.exists()) // a day without a note asks first
        press("Create")
        assertTrue(app.shows { "$today.md" in it && todays.isFile })
        press("Back")
        // Going back to the calendar now shows both days marked.
        assertTrue(app.shows { marked().toSet() == setOf("${other.dayOfMonth}", "${today.dayOfMonth}") })
        // Deletes the file so that Home's Today action has to create it again.
        todays.delete()
        press("Home")
        press("Today")
        assertTrue(app.shows { "$today.md" in it && todays.isFile })
    }

    @Test
    fun hojeRequestOpensTodaysNoteForEditing() {
        note("a.md", "a\n")
        // The "*hoje" request must open today's note in the editor, where the Bold button is
        // visible, and must create the file.
        start("*hoje")
        assertTrue(app.shows { it.containsAll(listOf("$today.md", "Bold")) })
        assertTrue(app.shows { File(vault, "$today.md").isFile })
    }

    @Test
    fun tasksTabListsOpenTasksInBucketsTicksThemOffAndOpensTheirNote() {
        // Plano has an undated task, an overdue dated task, a finished task and a task inside a
        // code fence. Only the first two should be listed.
        note("Projetos/Plano.md", "# Plano\n\n- [ ] ligar para Ana\n- [ ] pagar conta 📅 2020-01-02\n- [x] feito\n```\n- [ ] codigo\n```\n")
        note("Receitas.md", "# Receitas\n\n- [ ] comprar ovos 📅 $today\n")
        start()
        press("Tasks")
        assertTrue(app.shows { "ligar para Ana" in it })
        val s = app.texts()
        assertTrue("feito" !in s && "codigo" !in s)
        // Looks up each expected text's position on screen. Overdue comes first with the old-dated
        // task, then the task dated today, then the No date group.
        val order = listOf("Overdue", "pagar conta", "comprar ovos", "No date", "ligar para Ana").map { s.indexOf(it) }
        assertEquals(order.sorted(), order)
        // Without this check, texts that were missing (index -1) could still come out in sorted
        // order.
        assertTrue(-1 !in order)
        val row = app.nodes().first { "pagar conta" in it.labels() }
        // Climbs from the row's node through its parents until one of them has a toggleable node
        // in its subtree, then fires that checkbox's click.
        generateSequence(row) { it.parent }.firstNotNullOf { a ->
            a.tree().firstOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        }.config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue(app.shows { "pagar conta" !in it })
        // The tick must be written into the source file as "- [x]", with the rest of the line,
        // including the date, left unchanged.
        assertTrue(app.shows { File(vault, "Projetos/Plano.md").readText().contains("\n- [x] pagar conta 📅 2020-01-02\n") })
        press("ligar para Ana")
        assertTrue(app.shows { it.containsAll(listOf("Plano", "Edit")) })
    }

    @Test
    fun tickingAndTheDailyFolderRefuseWhatTheyCannotDo() = runBlocking {
        note("Plano.md", "# Plano\n- [ ] um\n")
        val v = Vault.open(ctx)
        // Plano.md holds exactly one open task.
        val t = v.openTasks().tasks.single()
        assertEquals(NoteTodo("Plano.md", 2, "um", ""), t)
        // toggleTask takes a 0-based index. Index 0 is the heading, so the call returns false.
        assertFalse(v.toggleTask("Plano.md", 0)) // the heading is no task
        // Subtracting 1 turns the 1-based line into the 0-based index that toggleTask expects.
        assertTrue(v.toggleTask(t.path, t.line - 1))
        assertEquals("# Plano\n- [x] um\n", File(vault, "Plano.md").readText())
        // A folder that climbs out of the vault is refused, and nothing is stored.
        assertFalse(DailyFolderPrefs.set(ctx, v, "../fora"))
        assertEquals("", DailyFolderPrefs.get(ctx, v.id))
        // Surrounding spaces and slashes are stripped, so " /Diário/ " is stored as "Diário".
        assertTrue(DailyFolderPrefs.set(ctx, v, " /Diário/ "))
        assertEquals("Diário", DailyFolderPrefs.get(ctx, v.id))
        assertEquals("Diário/$today.md", v.todayNote())
        note("Diário/2020-01-01.md", "")
        // The only other daily note fills the first field. The second field is empty. A note
        // outside the daily folder gets null.
        assertEquals(DailyNeighbors("Diário/2020-01-01.md", ""), v.dailyNeighbors("Diário/$today.md"))
        assertEquals(null, v.dailyNeighbors("Plano.md"))
    }
}
