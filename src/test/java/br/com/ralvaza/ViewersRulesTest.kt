/*
 * Checks the rules the file viewers rest on by writing files straight into the vault and then
 * starting the app with AppDriver.startedLater and opening each file by name. One test calls
 * fileKind directly. The others go through the screens and then read the file on disk or the
 * latest toast to see what was written or refused. The secure-note and password data are made with
 * EngineSecure.seal, so one passphrase can open both kinds. app is lateinit and is only set once a
 * test starts the driver.
 */
package br.com.ralvaza

import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The rules the file viewers rest on: file kinds, damaged files, refused cells, the shared passphrase, long tables. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewersRulesTest {
    /**
     * JUnit builds a new instance for each test, so this runs once per test. mkdirs lets put write
     * before the app starts.
     */
    private val vault = File(RuntimeEnvironment.getApplication().filesDir, "vault").apply { mkdirs() }
    private lateinit var app: AppDriver

    /**
     * Reading app before it is assigned would throw, so a test that fails before starting the
     * driver skips finish.
     */
    @After
    fun finish() { if (::app.isInitialized) app.finish() }

    /**
     * Makes parent folders so rel may point inside a .lnd folder.
     */
    private fun put(rel: String, text: String) = File(vault, rel).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun filesAreKindedByExtensionAndElseByTheEnginesLanguage() {
        app = AppDriver.startedLater()
        // associateWith keeps insertion order, so the values line up with the expected list below.
        // Upper-case extensions such as MD and JPG still match. .log, .kt and the extensionless
        // Makefile all give Code, while .xyz and a name with no dot give Other.
        val kinds = listOf("a/Nota.MD", "b.canvas", "c.lnh", "d.lne", "e.lnq", "FOTO.JPG", "f.opus", "g.tsv", "h.pdf",
            "i.log", "j.kt", "Makefile", "k.xyz", "semponto").associateWith { fileKind(it) }
        assertEquals(
            listOf(FileKind.Note, FileKind.Canvas, FileKind.Desktop, FileKind.Secure, FileKind.Base, FileKind.Image,
                FileKind.Audio, FileKind.Table, FileKind.Pdf, FileKind.Code, FileKind.Code, FileKind.Code, FileKind.Other,
                FileKind.Other),
            kinds.values.toList(),
        )
    }

    @Test
    fun damagedCanvasesAndImagesShowTheirMessageAndTheCanvasStillShowsAsText() {
        // The canvas stops in the middle of its nodes array, so it cannot be parsed. The png holds
        // plain text, so it cannot be decoded as an image.
        put("Quebrado.canvas", "{\"nodes\": [")
        put("falsa.png", "not an image")
        app = AppDriver.startedLater()
        app.open("Quebrado")
        app.sees { "This canvas file is damaged and can't be opened." in it }
        app.tap("View as text", last = true)
        app.settle()
        // The broken canvas still opens as text, with its CANVAS label and Edit.
        assertTrue(app.shows { it.containsAll(listOf("Quebrado", "CANVAS", "Edit")) })
        app.back()
        // Two backs: one from the text view and one from the canvas viewer, reaching Home before
        // the image is opened.
        app.back()
        app.open("falsa")
        assertTrue(app.shows { "This file can't be shown." in it })
    }

    /**
     * Reads the table from disk on every call, so each check sees what the form last wrote.
     */
    private fun table() = JSONObject(File(vault, "Gastos.lnd/table.json").readText())

    @Test
    fun aRefusedCellIsToastedAndTheOthersOfTheFormAreStillWritten() {
        // Three columns: text, date, and a fixedlist with the options casa and carro. The single
        // row has no Dia value.
        put("Gastos.lnd/table.json", """{"columns":[{"id":"n","name":"Nome","type":"text"},
            {"id":"d","name":"Dia","type":"date"},{"id":"k","name":"Tipo","type":"fixedlist","options":["casa","carro"]}],
            "rows":[{"id":"r1","cells":{"n":"Luz","k":"casa"}}],"next":2}""")
        app = AppDriver.startedLater()
        app.open("Gastos")
        app.tap("Luz")
        // The fixedlist shows as marked choices, with the current casa filled, plus an empty —
        // choice for no value.
        assertTrue(app.shows { it.containsAll(listOf("● casa", "○ carro", "○ —", "Dia")) })
        // amanhã is not a date, so that cell is refused on Apply, while the carro choice in the
        // same form is still written.
        app.type("amanhã", "Dia")
        app.tap("○ carro")
        app.tap("Apply", last = true)
        app.settle()
        app.awaits("Couldn't save the cell: not a date: amanhã") { ShadowToast.getTextOfLatestToast() }
        // k became carro and d is still absent, so the refused cell neither blocked the other
        // write nor left a value behind.
        app.awaits("carro" to false) { table().getJSONArray("rows").getJSONObject(0).getJSONObject("cells").let { it.getString("k") to it.has("d") } }
        // Closing a changed form asks before dropping the change.
        app.tap("Luz")
        app.type("Água", "Nome")
        app.tap("Cancel", last = true)
        app.sees { "Discard changes?" in it }
        app.tap("Discard", last = true)
        assertTrue(app.shows { "Apply" !in it })
        // Discarding leaves Nome as Luz on disk.
        assertEquals("Luz", table().getJSONArray("rows").getJSONObject(0).getJSONObject("cells").getString("n"))
    }

    @Test
    fun theSecureNotesPassphraseRevealsTablePasswordsWithoutAsking() {
        put("Cofre.lne", EngineSecure.seal("# Cofre\n".toByteArray(), "frase".toByteArray()))
        // The password cell is sealed with the same passphrase frase as Cofre.lne.
        val cells = JSONObject().put("n", "Banco").put("s", EngineSecure.seal("segredo".toByteArray(), "frase".toByteArray()))
        put("Senhas.lnd/table.json", JSONObject().put("columns", org.json.JSONArray()
            .put(JSONObject().put("id", "n").put("name", "Nome").put("type", "text"))
            .put(JSONObject().put("id", "s").put("name", "Senha").put("type", "password")))
            .put("rows", org.json.JSONArray().put(JSONObject().put("id", "r1").put("cells", cells))).toString())
        app = AppDriver.startedLater()
        app.open("Cofre")
        app.type("frase")
        // frase is typed only here, for the secure note.
        app.tap("Open")
        assertTrue(app.shows { "Edit" in it })
        app.back()
        app.open("Senhas")
        app.tap("Banco")
        // Reveal shows segredo with no passphrase prompt, because frase was already given for
        // Cofre earlier in this run.
        app.tap("Reveal")
        assertTrue(app.texts().toString(), app.shows { it.containsAll(listOf("segredo", "Copy")) })
    }

    @Test
    fun aSecureNoteChangedElsewhereWhileEditedKeepsTheOtherVersionAsACopy() {
        put("Sig.lne", EngineSecure.seal("# S\n".toByteArray(), "f".toByteArray()))
        app = AppDriver.startedLater()
        app.open("Sig")
        app.type("f")
        app.tap("Open")
        assertTrue(app.shows { "Edit" in it })
        app.tap("Edit")
        app.settle()
        // While the editor is open, the file on disk is replaced by a different sealed text, as
        // another writer would do.
        val other = EngineSecure.seal("# outro\n".toByteArray(), "f".toByteArray())
        put("Sig.lne", other)
        // A local edit after the outside change makes the next save meet the conflict.
        app.find<NoteEditText>().text.append("x")
        app.settle(1200)
        val toast = app.until { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Conflict copy: ") } }
        // The toast gives the copy's vault-relative path after its prefix. The copy holds the
        // outside version exactly as written, still sealed.
        assertEquals(other, File(vault, toast.removePrefix("Conflict copy: ")).readText())
        // Sig.lne ends up with the editor's version, not the outside one.
        assertTrue(app.shows { File(vault, "Sig.lne").readText() != other })
    }

    @Test
    fun aLongCsvStopsAtTheCapWithANoteAndATsvKeepsQuotedLines() {
        // 2005 numbered rows under the header n, five more than the viewer shows.
        put("longa.csv", "n\n" + (1..2005).joinToString("\n") + "\n")
        // The quoted field spans a line break, so x\ny must come out as a single cell.
        put("abas.tsv", "a\tb\n\"x\ny\"\t2\n")
        app = AppDriver.startedLater()
        app.open("longa")
        assertTrue(app.shows { "n" in it && "1" in it })
        // Finds the lazy list by its ScrollToIndex action and jumps near its end to reach the cap
        // note.
        val list = app.nodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        list.config[SemanticsActions.ScrollToIndex].action!!.invoke(2001)
        app.settle()
        app.sees { it.containsAll(listOf("2000", "Only the first 2000 rows are shown.")) }
        // Row 2001 is never shown.
        assertTrue("2001" !in app.texts())
        app.back()
        app.open("abas")
        assertTrue(app.texts().toString(), app.shows { it.containsAll(listOf("a", "b", "x\ny", "2")) })
    }

    @Test
    fun aCodeFileChangedOnDiskWhileEditedIsMergedOrKeptAsAConflictCopy() {
        put("lista.txt", "a\nb\nc\n")
        app = AppDriver.startedLater()
        app.open("lista")
        app.tap("Edit")
        app.settle()
        // The same field object is checked again after the merge, so the editor must update in
        // place.
        val field = app.find<NoteEditText>()
        // Another writer changes the first line; the editor's line at the end merges with it.
        put("lista.txt", "A\nb\nc\n")
        field.text.append("d\n")
        app.settle(1200)
        app.awaits("A\nb\nc\nd\n") { File(vault, "lista.txt").readText() }
        // The editor's own text is updated to the merged result as well.
        assertTrue(app.until { field.text.toString().takeIf { it == "A\nb\nc\nd\n" } }.isNotEmpty())
        // Both change the same line: the file keeps the editor's text, the other goes to a copy.
        put("lista.txt", "A\nb\nX\nd\n")
        field.text.replace(4, 5, "Y")
        app.settle(1200)
        app.awaits("A\nb\nY\nd\n") { File(vault, "lista.txt").readText() }
        val toast = app.until { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Conflict copy: ") } }
        // The outside version of the shared line goes to the copy named in the toast.
        assertEquals("A\nb\nX\nd\n", File(vault, toast.removePrefix("Conflict copy: ")).readText())
    }
}
