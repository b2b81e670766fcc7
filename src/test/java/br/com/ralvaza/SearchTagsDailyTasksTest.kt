package br.com.ralvaza

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.LocalDate

/** Search, tags, the calendar with daily notes and the open tasks, reached from the app's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTagsDailyTasksTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val vault get() = File(ctx.filesDir, "vault")
    private val today = LocalDate.now()

    private var app: AppDriver? = null

    // Compose's main dispatcher outlives the test: a frame left queued would stall the next test.
    // The activity goes, its queue runs out, and the vault (a static) closes.
    @After
    fun finish() {
        app?.controller?.pause()?.stop()?.destroy()
        settle(5)
        runBlocking { Vault.aberto?.close() }
    }

    private fun note(rel: String, text: String) = File(vault, rel).apply { parentFile!!.mkdirs(); writeText(text) }

    // Menus, dialogs and sheets are windows of their own, outside the activity's view.
    private fun windows(): List<View> {
        val g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (g.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<View>).toList()
    }

    private fun root(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tree(it) }

    // Drawing lays the windows out, so the semantics show the current screen.
    private fun nodes(): List<SemanticsNode> = (listOfNotNull(app?.activity?.window?.decorView) + windows()).distinct().flatMap { w ->
        if (w.width > 0) w.draw(Canvas(Bitmap.createBitmap(w.width, w.height, Bitmap.Config.ARGB_8888)))
        root(w)?.let { tree(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun shown(): List<String> = nodes().flatMap { texts(it) }

    // Open menus animate without end under Robolectric, so the looper runs a bounded number of tasks.
    private fun settle(rounds: Int = 15) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(rounds) {
            var n = 0
            while (!looper.isIdle && n++ < 300) looper.runOneTask()
            Thread.sleep(20)
        }
    }

    private fun click(n: SemanticsNode) {
        n.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Taps the clickable that shows [label]; the last one found, so a menu's over the screen's. */
    private fun press(label: String) = click(
        nodes().filter { label in texts(it) }
            .mapNotNull { h -> generateSequence(h) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null } }
            .lastOrNull() ?: error("nothing clickable shows \"$label\" in ${shown()}"),
    )

    private fun type(text: String) {
        nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /** Whether the screen comes to satisfy [ok] within about five seconds (search waits for a pause in typing). */
    private fun shows(ok: (List<String>) -> Boolean): Boolean {
        repeat(250) { if (ok(shown())) return true; settle(1) }
        return false
    }

    private fun start(abrir: String? = null) {
        app = AppDriver(abrir)
        assertTrue(shows { it.contains("Back") || it.contains("Home") })
    }

    @Test
    fun searchFindsByBodyAndNameWithAFilterOpensAtTheTermAndCreatesANote() {
        note("Projetos/Plano.md", "# Plano\n\nComprar abacate na feira\n")
        note("Receitas.md", "# Receitas\n\nBolo de abacate #cozinha\n")
        start()
        press("Search")
        type("abacate")
        assertTrue(shows { it.containsAll(listOf("Comprar abacate na feira", "Bolo de abacate #cozinha")) })
        press("Folder")
        press("Projetos")
        assertTrue(shows { "Comprar abacate na feira" in it && "Bolo de abacate #cozinha" !in it })
        type("receitas")
        assertTrue(shows { "Receitas.md" in it }) // the name hit, outside the folder filter
        type("abacate")
        assertTrue(shows { "Comprar abacate na feira" in it })
        press("Comprar abacate na feira")
        press("Edit")
        assertTrue(shows { "1 of 1" in it }) // the note's find bar holds the term
        press("Back")
        assertTrue(shows { "Search notes" in it })
        type("ideia nova")
        assertTrue(shows { "Create note" in it })
        press("Create note")
        // The file-name field (NoteName.clean's emptied patterns space the letters out).
        assertTrue(shows { s -> s.any { it.filterNot(Char::isWhitespace) == "ideianova.md" } })
    }

    @Test
    fun tagsFromTheMenuAndFromANoteListTheNotesOfATag() {
        note("Casa.md", "# Casa\n\n#Casa\n")
        note("Receitas.md", "# Receitas\n\nBolo #Casa/Cozinha\n")
        note("Plano.md", "# Plano\n\nFeira #Casa/Cozinha #mercado `#codigo`\n")
        start()
        press("More")
        press("Tags")
        assertTrue(shows { it.containsAll(listOf("Casa", "3", "mercado")) })
        assertTrue("codigo" !in shown() && "Cozinha" !in shown())
        press("Expand tag")
        press("Cozinha")
        // The notes of the tag, under its full name.
        assertTrue(shows { it.containsAll(listOf("Casa/Cozinha", "Plano", "Receitas")) && "Casa" !in it })
        press("Receitas")
        press("Connections")
        press("Casa/Cozinha")
        assertTrue(shows { it.containsAll(listOf("Casa/Cozinha", "Plano", "Receitas")) })
    }

    @Test
    fun calendarMarksDaysWithNotesAndTodayIsCreatedInTheDailyFolder() {
        DailyFolderPrefs.set(ctx, "vault", "Diário")
        val other = today.withDayOfMonth(if (today.dayOfMonth == 1) 2 else 1)
        note("Diário/$other.md", "outro dia\n")
        val todays = File(vault, "Diário/$today.md")
        start()
        press("Calendar")
        fun marked() = nodes().filter { it.config.getOrNull(SemanticsProperties.StateDescription) == "Has a note" }
            .flatMap { n -> tree(n).flatMap { texts(it) } }
        assertTrue(shows { marked() == listOf("${other.dayOfMonth}") })
        press("${today.dayOfMonth}")
        assertFalse(todays.exists()) // a day without a note asks first
        press("Create")
        assertTrue(shows { "$today.md" in it } && todays.isFile)
        press("Back")
        assertTrue(shows { marked().toSet() == setOf("${other.dayOfMonth}", "${today.dayOfMonth}") })
        todays.delete()
        press("Home")
        press("Today")
        assertTrue(shows { "$today.md" in it } && todays.isFile)
    }

    @Test
    fun hojeRequestOpensTodaysNoteForEditing() {
        note("a.md", "a\n")
        start("*hoje")
        assertTrue(shows { it.containsAll(listOf("$today.md", "Bold")) })
        assertTrue(File(vault, "$today.md").isFile)
    }

    @Test
    fun tasksTabListsOpenTasksInBucketsTicksThemOffAndOpensTheirNote() {
        note("Projetos/Plano.md", "# Plano\n\n- [ ] ligar para Ana\n- [ ] pagar conta 📅 2020-01-02\n- [x] feito\n```\n- [ ] codigo\n```\n")
        note("Receitas.md", "# Receitas\n\n- [ ] comprar ovos 📅 $today\n")
        start()
        press("Tasks")
        assertTrue(shows { "ligar para Ana" in it })
        val s = shown()
        assertTrue("feito" !in s && "codigo" !in s)
        val order = listOf("Overdue", "pagar conta", "comprar ovos", "No date", "ligar para Ana").map { s.indexOf(it) }
        assertEquals(order.sorted(), order)
        assertTrue(-1 !in order)
        val row = nodes().first { "pagar conta" in texts(it) }
        click(generateSequence(row) { it.parent }.firstNotNullOf { a ->
            tree(a).firstOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        })
        assertTrue(shows { "pagar conta" !in it })
        assertTrue(File(vault, "Projetos/Plano.md").readText().contains("\n- [x] pagar conta 📅 2020-01-02\n"))
        press("ligar para Ana")
        assertTrue(shows { it.containsAll(listOf("Plano", "Edit")) })
    }

    @Test
    fun tickingAndTheDailyFolderRefuseWhatTheyCannotDo() = runBlocking {
        note("Plano.md", "# Plano\n- [ ] um\n")
        val v = Vault.open(ctx)
        val t = v.openTasks().tasks.single()
        assertEquals(NoteTodo("Plano.md", 2, "um", ""), t)
        assertFalse(v.toggleTask("Plano.md", 0)) // the heading is no task
        assertTrue(v.toggleTask(t.path, t.line - 1))
        assertEquals("# Plano\n- [x] um\n", File(vault, "Plano.md").readText())
        assertFalse(DailyFolderPrefs.set(ctx, v, "../fora"))
        assertEquals("", DailyFolderPrefs.get(ctx, v.id))
        assertTrue(DailyFolderPrefs.set(ctx, v, " /Diário/ "))
        assertEquals("Diário", DailyFolderPrefs.get(ctx, v.id))
        assertEquals("Diário/$today.md", v.todayNote())
        note("Diário/2020-01-01.md", "")
        assertEquals(DailyNeighbors("Diário/2020-01-01.md", ""), v.dailyNeighbors("Diário/$today.md"))
        assertEquals(null, v.dailyNeighbors("Plano.md"))
    }
}
