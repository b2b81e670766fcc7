/*
 * Checks the rules under task boards through the app. It covers card pills and due labels, a
 * collapsed column that stays collapsed, the move menu, the column a new card lands in, blank
 * titles, unknown task titles, boards without columns, name clashes, and errors when board.json
 * changes under an open task. Each test writes its board straight to vault/<bundle>/board.json as
 * JSON with statuses and tasks. It opens the app through start with a request, and reads
 * board.json back with tasks() to check what the app saved.
 */
package br.com.ralvaza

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
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.LocalDate

/** The rules under the task board and the task screen: card pills, columns, titles, odd boards. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BoardTasksRulesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val vault get() = File(ctx.filesDir, "vault")
    /**
     * Read once when the test instance is built. Used as a due date already past.
     */
    private val yesterday = LocalDate.now().minusDays(1).toString()

    private lateinit var app: AppDriver

    /**
     * Ends every driver made in the test.
     */
    @After
    fun finish() = AppDriver.finishAll()

    private fun press(label: String) = app.tap(label, last = true)

    /**
     * Always writes the note Leia.md too. It then opens the app with the given request and idles
     * 30 times.
     */
    private fun start(abrir: String) {
        File(vault, "Leia.md").apply { parentFile!!.mkdirs(); writeText("# Leia\n") }
        app = AppDriver(abrir)
        app.idle(30)
    }

    /**
     * A column. done marks a column that completes the tasks in it.
     */
    private fun col(id: Int, name: String, done: Boolean = false) = JSONObject().put("id", id).put("name", name).put("done", done)
    /**
     * A card whose guid is "g" plus its id. The guid names the card's attachment folder, files/g3
     * for card 3.
     */
    private fun card(id: Int, title: String, status: Int) =
        JSONObject().put("id", id).put("guid", "g$id").put("title", title).put("status", status).put("checklist", JSONArray())

    /**
     * statuses and tasks are put into extra, so any other keys in it, such as tags, stay at the
     * top level of the board.
     */
    private fun write(bundle: String, cols: List<JSONObject>, cards: List<JSONObject>, extra: JSONObject = JSONObject()) {
        File(vault, bundle).mkdirs()
        File(vault, "$bundle/board.json").writeText(extra.put("statuses", JSONArray(cols)).put("tasks", JSONArray(cards)).toString())
    }

    /**
     * Tasks of Obra.lnt in file order, so an index picks a card by its place in the file.
     */
    private fun tasks() = JSONObject(File(vault, "Obra.lnt/board.json").readText()).getJSONArray("tasks")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun cardsShowTheirPillsAndACollapsedColumnStaysCollapsed() {
        // One done item and one open item give the "1 of 2" pill.
        val cl = JSONArray().put(JSONObject().put("text", "a").put("done", true)).put(JSONObject().put("text", "b").put("done", false))
        write(
            "Obra.lnt", listOf(col(1, "To do"), col(2, "Done", true)),
            listOf(
                card(1, "Atrasada", 1).put("due", yesterday).put("priority", 4).put("checklist", cl).put("tags", JSONArray().put(7)),
                card(2, "Feita", 2).put("due", yesterday).put("note", "ver"),
                card(3, "Anexo", 1),
            ),
            JSONObject().put("tags", JSONArray().put(JSONObject().put("id", 7).put("name", "casa"))),
        )
        // Card 3's attachments are the files under files/<guid>. One file gives "Attachments: 1".
        File(vault, "Obra.lnt/files/g3").mkdirs()
        File(vault, "Obra.lnt/files/g3/planta.pdf").writeText("%PDF")
        start("Obra.lnt")
        assertTrue(app.shows { it.containsAll(listOf("Urgent", "casa", "1 of 2", "Attachments: 1", "Has a note")) })
        val descriptions = app.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        // Overdue only where the column does not complete the task.
        assertEquals(1, descriptions.count { it.startsWith("Overdue, was due") })
        // The card in the done column gets a plain due label instead.
        assertEquals(1, descriptions.count { it.startsWith("Due ") })

        // A collapsed column keeps its count and stays collapsed when the board opens again.
        app.tap("To do")
        // The collapsed column still shows its count of 2.
        assertTrue(app.shows { "Atrasada" !in it && "Anexo" !in it && "2" in it && "Feita" in it })
        app.back()
        // Home's open tasks, which name the board too, fold away before the files (the first Collapse once they show).
        app.sees { "Atrasada" in it }
        app.tap("Collapse")
        app.sees { "Atrasada" !in it }
        app.scrollTo("Obra")
        app.tap("Obra")
        assertTrue(app.shows { "Feita" in it })
        // Reopening the board keeps To do collapsed.
        assertFalse("Atrasada" in app.texts())

        // The move menu offers every column but the card's own.
        app.longPress("Feita")
        assertTrue(app.shows { "Move to" in it })
        // "To do" shows twice, as the header and the menu option. "Done" shows once, as the header
        // only, because the card's own column is not offered.
        assertEquals(listOf(2, 1), listOf("To do", "Done").map { c -> app.texts().count { it == c } })
        // The last "To do" is the menu option, not the header.
        press("To do")
        // Feita is the second task in the file, and it now has the To do id.
        app.until { tasks()[1].getInt("status") == 1 }
        assertTrue(app.shows { "Feita" !in it })
    }

    @Test
    fun aNewCardGoesToTheFirstColumnAndABlankTitleIsNeverSaved() {
        // The first column has id 5, not 1, so the check below shows the new card takes the first
        // column's id.
        write("Obra.lnt", listOf(col(5, "Ideias"), col(6, "Feito", true)), listOf(card(1, "Pintar", 6)))
        // The request names the board bundle and the task title.
        start("*tarefa:Obra.lnt|Pintar")
        assertTrue(app.shows { "Pintar" in it && "Feito" in it })
        // The title is set to blanks, then the app idles well past any save delay.
        app.type("   ")
        app.idle(60)
        app.back()
        assertTrue(app.shows { "Ideias" in it && "Pintar" in it })
        // The blank title never reached the file.
        assertEquals("Pintar", tasks()[0].getString("title"))

        press("New task")
        app.type("Lixar")
        press("Save")
        app.until { tasks().firstOrNull { it.getString("title") == "Lixar" } }
        // The new task is appended after Pintar, in column 5.
        assertEquals(5, tasks()[1].getInt("status"))

        // A title typed and left at once is saved on leaving; one still being typed keeps no deleted task.
        app.tap("Lixar")
        app.type("Lixar tudo")
        app.back()
        app.until { tasks().any { it.getString("title") == "Lixar tudo" } }
        app.tap("Pintar")
        app.type("Pintar de novo")
        // More, Delete, then the confirm Delete.
        press("More")
        press("Delete")
        press("Delete")
        // Only one task is left. The pending title edit did not write the deleted task back.
        app.until { tasks().size == 1 }
        assertEquals("Lixar tudo", tasks()[0].getString("title"))
        assertTrue(app.shows { "Lixar tudo" in it && "Pintar" !in it })
    }

    @Test
    fun aTaskRequestWithAnUnknownTitleOpensTheBoardAndBoardsWithoutColumnsOrUnderATakenName() {
        write("Obra.lnt", listOf(col(1, "A")), listOf(card(1, "X", 1)))
        write("Vazio.lnt", emptyList(), emptyList())
        // No task has the title "Nada", so the board opens instead of a task.
        start("*tarefa:Obra.lnt|Nada")
        assertTrue(app.shows { "X" in it && "A" in it })
        // "Due date" is a task-detail field, so its absence shows no task screen opened.
        assertFalse("Due date" in app.texts())
        app.back()
        app.scrollTo("Vazio")
        app.tap("Vazio")
        // A board with no columns still offers New task.
        assertTrue(app.shows { "This board has no columns" in it && "New task" in it })
        // A new board under a taken name gets the next free one.
        app.back()
        press("More")
        press("New task board")
        // "vazio" clashes with the existing Vazio board when case is ignored, so the board is
        // created as "vazio 2".
        app.type("vazio")
        press("Create")
        assertTrue(app.shows { "vazio 2" in it && "To do" in it })
        assertTrue(File(vault, "vazio 2.lnt/board.json").isFile)
    }

    @Test
    fun aTaskChangedElsewhereShowsTheCoreErrorAndThenThatItIsGone() {
        write("Obra.lnt", listOf(col(1, "To do"), col(2, "Doing")), listOf(card(1, "Pintar", 1), card(2, "Varrer", 1)))
        start("*tarefa:Obra.lnt|Pintar")
        assertTrue(app.shows { "Pintar" in it && "No priority" in it })
        // Another device drops the column the menu still offers.
        write("Obra.lnt", listOf(col(1, "To do")), listOf(card(1, "Pintar", 1), card(2, "Varrer", 1)))
        app.tap("To do")
        // Doing is still offered by the menu built before the change.
        press("Doing")
        // The core's error shows, and the task screen stays.
        assertTrue(app.shows { "The file does not exist." in it && "Pintar" in it })
        // The task's status on disk is unchanged.
        assertEquals(1, tasks()[0].getInt("status"))
        // ... and then the task itself.
        write("Obra.lnt", listOf(col(1, "To do")), listOf(card(2, "Varrer", 1)))
        app.tap("No priority")
        press("High")
        assertTrue(app.shows { "This task no longer exists" in it })
        // The remaining task is Varrer. optInt gives 0 when no priority was written.
        assertEquals(0, tasks()[0].optInt("priority"))
    }
}
