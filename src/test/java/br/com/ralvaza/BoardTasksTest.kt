/*
 * Runs the app from its start to check task boards (.lnt folders) and the task screen. It covers
 * ticking a board task in the Tasks tab, creating a board and moving a card, the newer-format
 * message, opening a task by a request, changing each task field, checklist edits, and the extra
 * fields a card can carry. board() seeds a three-column board. disk, tasks and task read
 * board.json back, so each change is checked in the file the app wrote. Checks on the file are
 * polled with until or awaits.
 */
package br.com.ralvaza

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.LocalDate

/** Task boards (.lnt) and the task detail, reached from the app's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BoardTasksTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val vault get() = File(ctx.filesDir, "vault")

    private lateinit var app: AppDriver

    @After
    fun finish() = AppDriver.finishAll()

    private fun press(label: String) = app.tap(label, last = true)

    /**
     * Writes the note Leia.md, opens the app with the optional request, and waits until a Back or
     * Home label shows.
     */
    private fun start(abrir: String? = null) {
        File(vault, "Leia.md").apply { parentFile!!.mkdirs(); writeText("# Leia\n") }
        app = AppDriver(abrir)
        assertTrue(app.shows { it.contains("Back") || it.contains("Home") })
    }

    /**
     * The whole board file of a bundle, read fresh on each call.
     */
    private fun disk(bundle: String = "Obra.lnt") = JSONObject(File(vault, "$bundle/board.json").readText())
    private fun tasks(bundle: String = "Obra.lnt") = disk(bundle).getJSONArray("tasks").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * Null once no task has the title, which lets the delete check wait for removal.
     */
    private fun task(title: String) = tasks().firstOrNull { it.getString("title") == title }

    /** A board with columns 1 To do, 2 Doing, 3 Done (completes), and a task "Pintar" with two check items. */
    private fun board() {
        // Column ids 1 to 3, in this order. Only Done has done set.
        val st = JSONArray().put(JSONObject().put("id", 1).put("name", "To do")).put(JSONObject().put("id", 2).put("name", "Doing"))
            .put(JSONObject().put("id", 3).put("name", "Done").put("done", true))
        val cl = JSONArray().put(JSONObject().put("text", "Lixar", ).put("done", false)).put(JSONObject().put("text", "Selar").put("done", false))
        // The guid names the task's note file, notes/g-pintar.md.
        val t = JSONArray().put(JSONObject().put("id", 1).put("guid", "g-pintar").put("title", "Pintar").put("status", 1).put("checklist", cl))
            .put(JSONObject().put("id", 2).put("guid", "g-varrer").put("title", "Varrer").put("status", 1).put("checklist", JSONArray()))
        File(vault, "Obra.lnt").mkdirs()
        // Format 1. A board of format 2 shows the newer-version message instead.
        File(vault, "Obra.lnt/board.json").writeText(JSONObject().put("format", 1).put("statuses", st).put("tasks", t).toString())
    }

    @Test
    fun theTasksTabNamesTheBoardOfABoardTaskTicksItsCardAndOpensItsNote() {
        board()
        // The request opens the Tasks tab.
        start("*pendencias")
        // The list names the board as Obra, without the word "board".
        app.sees { "Pintar" in it && "Obra" in it && "board" !in it }
        // The boxes are in screen order, so index 1 is Varrer's. Ticking it moves the task to
        // column 3, the done column.
        checkbox(1)
        app.awaits(3) { task("Varrer")!!.getInt("status") }
        press("Pintar")
        // The card's note opens in the editor (Bold is in its toolbar), and the raw JSON is not
        // shown.
        app.sees { "Bold" in it && "JSON" !in it }
        app.screenshot(File("target/board-card-note.png"))
    }

    @Test
    fun newBoardFromTheMenuTakesACardThatMovesToAnotherColumn() {
        start()
        press("More")
        press("New task board")
        app.type("Obra")
        press("Create")
        assertTrue(app.shows { it.containsAll(listOf("Obra", "To do", "Doing", "Review", "Done")) })
        val cols = disk().getJSONArray("statuses")
        // A new board gets these four columns, and the last one completes its tasks.
        assertEquals(listOf("To do", "Doing", "Review", "Done"), (0 until cols.length()).map { cols.getJSONObject(it).getString("name") })
        assertTrue(cols.getJSONObject(3).getBoolean("done"))

        press("New task")
        app.type("Comprar tijolos")
        // Picks the column before saving, so the card is saved in Doing, id 2.
        press("Doing")
        press("Save")
        assertTrue(app.shows { "Comprar tijolos" in it })
        app.awaits(2) { task("Comprar tijolos")!!.getInt("status") }

        app.longPress("Comprar tijolos")
        assertTrue(app.shows { "Move to" in it })
        press("Done")
        // Done is the fourth column, with id 4.
        app.until { task("Comprar tijolos")!!.getInt("status") == 4 }
        app.screenshot(File("target/board.png"))

        // Back on Home, the board is a file to tap; it opens on its cards again.
        app.back()
        assertTrue(app.shows { "Leia" in it })
        app.tap("Obra")
        // Reopening from Home shows the cards and every column again.
        assertTrue(app.shows { it.containsAll(listOf("Comprar tijolos", "Review")) })
    }

    @Test
    fun aBoardOfANewerFormatSaysSo() {
        File(vault, "Obra.lnt").mkdirs()
        // Only a format number above 1, with no columns or tasks.
        File(vault, "Obra.lnt/board.json").writeText(JSONObject().put("format", 2).toString())
        start()
        app.sees { "Obra" in it }
        app.tap("Obra")
        assertTrue(app.shows { "This board was saved by a newer version of the app. Update the app to edit it." in it })
        app.screenshot(File("target/board-newer.png"))
    }

    @Test
    fun taskRequestOpensTheTaskOfTheBoardByTitle() {
        board()
        start("*tarefa:Obra.lnt|Varrer")
        assertTrue(app.shows { it.containsAll(listOf("Varrer", "Due date", "Priority", "Repeat")) })
        assertFalse("Lixar" in app.texts())
        app.back()
        // Back from the task leads to its board.
        assertTrue(app.shows { it.containsAll(listOf("Pintar", "Varrer", "Doing")) })
    }

    @Test
    fun taskDetailChangesEachFieldOnDisk() {
        board()
        start()
        // Home's open tasks, which name the board too, fold away before the files (the first Collapse once they show).
        app.sees { "Pintar" in it }
        app.tap("Collapse")
        app.sees { "Pintar" !in it }
        app.scrollTo("Obra")
        app.tap("Obra")
        app.tap("Pintar")
        assertTrue(app.shows { it.containsAll(listOf("Pintar", "Lixar", "Selar", "No due date")) })

        // Title changes are saved while typing, with no Save button.
        app.type("Pintar parede")
        app.until { task("Pintar parede") }
        app.tap("To do")
        press("Doing")
        app.until { task("Pintar parede")!!.getInt("status") == 2 }
        app.tap("No priority")
        press("High")
        // High is stored as priority 3.
        app.until { task("Pintar parede")!!.optInt("priority") == 3 }
        app.tap("Does not repeat")
        press("Weekly")
        // The repeat choice is stored as a lowercase word.
        app.until { task("Pintar parede")!!.optString("recurrence") == "weekly" }
        // Index 1 is the second checklist item, Selar.
        checkbox(1)
        app.until { task("Pintar parede")!!.getJSONArray("checklist").getJSONObject(1).getBoolean("done") }

        app.tap("No due date")
        val picker = app.until { ShadowDialog.getLatestDialog() as? DatePickerDialog }
        // The month is zero-based here, so 2 is March and the stored date is 2031-03-09.
        picker.updateDate(2031, 2, 9)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.until { task("Pintar parede")!!.optString("due") == "2031-03-09" }
        assertTrue(app.shows { "No due date" !in it && "Clear due date" in it })
        app.tap("Clear due date")
        // Clearing the date leaves due empty or absent. optString gives "" in both cases.
        app.until { task("Pintar parede")!!.optString("due") == "" }
        app.screenshot(File("target/task.png"))

        // The task's note is written with its title and opens in the editor.
        app.tap("Write a note")
        // The note is named after the task's guid, so it survives the title change.
        val note = File(vault, "Obra.lnt/notes/g-pintar.md")
        app.until { note.isFile }
        // The note starts with the current title as a heading.
        app.awaits("# Pintar parede\n\n") { note.readText() }
        app.back()
        assertTrue(app.shows { "Edit note" in it })
        // Back on the task, the note is previewed from the core's page.
        assertTrue(app.until { webView(app.activity.window.decorView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data } }.contains("Pintar parede"))

        press("Archive")
        app.until { task("Pintar parede")!!.optBoolean("archived") }
        // An archived task leaves the board.
        assertTrue(app.shows { "Varrer" in it && "Pintar parede" !in it })

        app.tap("Varrer")
        press("More")
        press("Delete")
        assertTrue(app.shows { "Delete this task?" in it })
        press("Delete")
        // After the confirm, the task is removed from the file.
        app.until { task("Varrer") == null }
        assertTrue(app.shows { "Varrer" !in it && "To do" in it })
    }

    /**
     * Pintar's checklist texts, in file order.
     */
    private fun items() = task("Pintar")!!.getJSONArray("checklist").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("text") } }

    @Test
    fun checklistItemsAreAddedEditedAndRemoved() {
        board()
        start("*tarefa:Obra.lnt|Pintar")
        app.tap("Add item")
        app.type("Limpar")
        press("Save")
        // A new item is appended at the end.
        app.until { items() == listOf("Lixar", "Selar", "Limpar") }
        app.tap("Lixar")
        app.type("Lixar bem")
        press("Save")
        // An edited item keeps its place.
        app.until { items() == listOf("Lixar bem", "Selar", "Limpar") }
        app.tap("Remove item")
        // The first Remove item belongs to the first item, Lixar bem.
        app.until { items() == listOf("Selar", "Limpar") }
        app.sees { "Lixar bem" !in it && "Limpar" in it }
    }

    @Test
    fun taskShowsTheFieldsItsCardHas() {
        board()
        // The board-level tag list, which a task refers to by id.
        val b = disk().put("tags", JSONArray().put(JSONObject().put("id", 7).put("name", "Urgente")))
        // Task index 1 is Varrer. It gets tag 7, marker 3 (shown as Red flag), a dependency on
        // task id 1 (shown by its title, Pintar), effort, 40 percent, and a start and end date.
        b.getJSONArray("tasks").getJSONObject(1).put("tags", JSONArray().put(7)).put("marker", 3).put("assignees", JSONArray().put("Ana").put("Rui"))
            .put("deps", JSONArray().put(1)).put("effort", 2.5).put("percent", 40).put("start", "2031-03-01").put("end", "2031-03-09")
        File(vault, "Obra.lnt/board.json").writeText(b.toString())
        start("*tarefa:Obra.lnt|Varrer")
        // The schedule is both dates in shortDate form, joined by an en dash.
        val agenda = shortDate(LocalDate.of(2031, 3, 1)) + " – " + shortDate(LocalDate.of(2031, 3, 9))
        app.sees { it.containsAll(listOf("Task fields", "Tags", "Urgente", "Task marker", "Red flag", "Assignees", "Ana, Rui",
            "Depends on", "Pintar", "Effort", "2.5", "Percent done", "40%", "Schedule", agenda)) }
        app.screenshot(File("target/task-fields.png"))
    }

    /**
     * Depth-first search through the view tree, returning the first WebView found.
     */
    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /** Taps the [i]th checkbox on screen. */
    private fun checkbox(i: Int) {
        // Checkboxes are nodes with a toggleable state, in node order. Each one is tapped through
        // its OnClick action and then the app idles.
        val boxes = app.nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        boxes[i].config[SemanticsActions.OnClick].action!!.invoke()
        app.idle()
    }
}
