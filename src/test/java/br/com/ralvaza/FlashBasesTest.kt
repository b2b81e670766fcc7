/*
 * Drives the whole app through AppDriver over notes written into the vault folder, checking both
 * what the screens show and what lands on disk. One test opens a damaged base directly. One
 * reviews flash cards and reads back the saved review state. One opens a base from Home, edits a
 * cell with each editor and walks through all six layouts. Each test writes its notes before
 * starting the app, and the After hook finishes every driver.
 */
package br.com.ralvaza

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.app.DatePickerDialog
import android.content.DialogInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Flash-card review and bases (`.lnq`), reached from the app's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlashBasesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * The folder the app reads as its vault; notes must be written here before start.
     */
    private val vault get() = File(ctx.filesDir, "vault")

    private lateinit var app: AppDriver

    @After
    fun finish() = AppDriver.finishAll()

    /**
     * Creates any missing parent folders first, so paths with folders work.
     */
    private fun note(rel: String, text: String) = File(vault, rel).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Taps the last node with that label, which matters when the same text also appears earlier on
     * screen.
     */
    private fun press(label: String) = app.tap(label, last = true)

    /**
     * Scrolls the last vertically scrollable node by the given amount; a negative amount scrolls
     * back up.
     */
    private fun scroll(by: Float = 2000f) {
        val list = app.nodes().last { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }
        list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, by)
        app.idle()
    }

    /**
     * The argument names a file for the app to open straight away. Seeing Back or Home means a
     * screen has loaded.
     */
    private fun start(abrir: String? = null) {
        app = AppDriver(abrir)
        app.sees { it.contains("Back") || it.contains("Home") }
    }

    @Test
    fun aDamagedBaseShowsTheCoresWordedError() {
        // The core cannot read this base, and the screen shows its worded message.
        note("Quebrada.lnq", "{quebrada")
        start("Quebrada.lnq")
        app.sees { "Could not read the file." in it }
    }

    @Test
    fun reviewGradesTheDueCardsAgainRequeuesAndTheStateIsKept() {
        // Two question :: answer lines make two cards. The line inside the fenced block is not a
        // card, so the queue ends after Chile.
        note("Capitais.md", "# Capitais\n\nCapital do Peru :: Lima\nCapital do Chile :: Santiago\n\n```\nx :: y\n```\n")
        start()
        press("Review")
        app.sees { it.containsAll(listOf("Capitais", "Capital do Peru", "Show answer")) }
        press("Show answer")
        // Each grade button shows the interval it would give; here Good gives 1 day and Easy gives
        // 4 days.
        app.sees { it.containsAll(listOf("Lima", "Again", "Soon", "Hard", "1 day", "Easy", "4 days")) }
        press("Good")
        app.sees { "Capital do Chile" in it && "Lima" !in it }
        press("Show answer")
        app.sees { "Santiago" in it }
        press("Again") // back to the end of the queue, alone there
        app.sees { "Capital do Chile" in it && "Show answer" in it }
        press("Show answer")
        // After Again, Easy still offers 4 days.
        app.sees { it.containsAll(listOf("Santiago", "Soon", "4 days")) }
        app.screenshot(File("target/flash.png"))
        press("Easy")
        app.sees { "No cards due for review." in it }
        // Review state is kept per replica, in a file named after this id.
        val replica = ctx.getSharedPreferences("ralvaza", 0).getString("replica", null)!!
        // Peru: good (1 day); Chile: again, then easy (4 days), two reviews; the last grade is written in the background.
        app.awaits(listOf(1 to 1, 4 to 2)) {
            val state = JSONObject(File(vault, ".ralvaza/flash/$replica.json").readText())
            val porDias = state.keys().asSequence().map { state.getJSONObject(it) }.sortedBy { it.getInt("interval") }.toList()
            porDias.map { it.getInt("interval") to it.getInt("reps") }
        }
        press("Home")
        // Opening review again after Home still finds nothing due, so the grades were kept.
        press("Review")
        app.sees { "No cards due for review." in it }
    }

    @Test
    fun aBaseFromHomeShowsItsRowsInEachLayoutAndACellEditWritesTheNote() {
        note("Livros/Duna.md", "---\nstatus: lendo\nnota: 4\nlido: false\ninicio: 2026-03-02 09:30\nfim: 2026-03-05\n---\n# Duna\n")
        note("Livros/Emma.md", "---\nstatus: lido\nnota: 5\nlido: true\ninicio: 2026-03-03\n---\n# Emma\n")
        note("Livros/Ulisses.md", "---\nlido: yes\n---\n# Ulisses\n")
        // This note lies outside the base's source folder, so Fora never appears.
        note("Outros/Fora.md", "---\nstatus: lido\n---\n# Fora\n")
        note("Leituras.lnq", """{"source": {"folder": "Livros"},
            "columns": [{"field": "title"}, {"field": "status", "label": "Status", "kind": "select", "options": ["lendo", "lido"]},
              {"field": "nota", "label": "Rating"}, {"field": "lido", "label": "Done", "kind": "checkbox"},
              {"field": "inicio", "label": "Start", "kind": "date"}],
            "views": [{"id": "tabela", "name": "Table", "layout": "table"},
              {"id": "quadro", "name": "Board", "layout": "board", "groupBy": "status", "cardColumns": ["nota"]},
              {"id": "galeria", "name": "Gallery", "layout": "gallery"}, {"id": "lista", "name": "List", "layout": "list"},
              {"id": "agenda", "name": "Calendar", "layout": "calendar", "date": "inicio"},
              {"id": "linha", "name": "Timeline", "layout": "timeline", "date": "inicio", "end": "fim"}]}""")
        start()
        app.sees { "Leituras" in it }
        press("Leituras")
        // Ulisses has no status or rating. Its lido: yes shows ticked, just as Emma's true does.
        app.sees { it.containsAll(listOf("Title", "Status", "Rating", "Duna", "Emma", "Ulisses", "lendo", "4", "☑")) }
        assertTrue("Fora" !in app.texts())
        // Duna's rating cell opens a text editor titled with the column label.
        press("4")
        app.sees { "Rating" in it && "Save" in it }
        app.type("3", "4")
        press("Save")
        app.sees { "3" in it && "4" !in it }
        press("☐") // Duna's Done box, flipped at once
        // Duna's box is now ticked as well, making three.
        app.sees { it.count { t -> t == "☑" } == 3 }
        press("2026-03-02 09:30")
        app.until { ShadowDialog.getLatestDialog() as? DatePickerDialog }.run {
            // DatePicker months count from 0, so 2 is March; the 09:30 time is kept.
            updateDate(2026, 2, 10)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        app.sees { "2026-03-10 09:30" in it }
        press("lendo")
        // The select editor offers its options plus Empty.
        app.sees { "Status" in it && "Empty" in it && "Cancel" in it }
        press("lido")
        app.sees { "lendo" !in it && it.count { t -> t == "lido" } == 2 }
        val duna = File(vault, "Livros/Duna.md").readText()
        // The rating may be written quoted or bare; the other three edits are checked exactly.
        assertTrue(duna, Regex("(?m)^nota: \"?3\"?$").containsMatchIn(duna) && Regex("(?m)^lido: true$").containsMatchIn(duna) && "status: lido\n" in duna && "inicio: 2026-03-10 09:30\n" in duna)
        // The body below the front matter is left untouched.
        assertTrue(duna.endsWith("# Duna\n"))
        app.screenshot(File("target/base.png"))
        press("Board")
        // Board lanes carry their counts, and cards show the cardColumns rating. Ulisses sits in
        // the Empty lane.
        app.sees { it.containsAll(listOf("lido (2)", "Rating: 3", "Empty (1)")) }
        press("Gallery")
        app.sees { it.containsAll(listOf("Duna", "Status: lido", "Rating: 5")) }
        press("List")
        app.sees { it.containsAll(listOf("Ulisses", "Done: yes")) }
        press("Calendar")
        app.sees { it.containsAll(listOf("March 2026", "Previous month")) } // the month of the dates nearest today
        scroll() // the days' notes sit under the month
        // Ulisses, which has no start date, is counted separately.
        app.sees { it.containsAll(listOf("Duna", "Emma", "2026-03-10 09:30", "No date (1)")) }
        scroll(-2000f)
        // Picking day 3 leaves only Emma, since Duna now starts on the 10th.
        press("3") // one day only
        scroll()
        app.sees { "Emma" in it && "Duna" !in it }
        press("Timeline")
        app.sees { it.containsAll(listOf("Duna", "Emma", "No date (1)")) }
        // Tapping a timeline row opens that note.
        press("Emma")
        app.sees { "Edit" in it }
    }
}
