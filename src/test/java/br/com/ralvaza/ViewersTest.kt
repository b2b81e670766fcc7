/*
 * Opens each file viewer end to end: a file is written into the vault, the app is started with
 * AppDriver.startedLater, the file is opened by name, and the screen is checked. Rendered viewers
 * are read through page, which returns the HTML last loaded into the screen's WebView. Table forms
 * are driven by calling semantics actions directly. Edits are checked by reading the file back
 * from disk. Outgoing intents, toasts and the clipboard are read from Robolectric's shadows, and
 * shot saves a PNG of each viewer under target.
 */
package br.com.ralvaza

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The file viewers reached by tapping a file on Home: canvas, notebook and desktop files,
 *  table documents, image, PDF, CSV and code, and secure notes made from Home's menu. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewersTest {
    /**
     * A getter, so each use asks for the current test's application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Built once per test instance, with mkdirs so put can write before the app starts.
     */
    private val vault = File(RuntimeEnvironment.getApplication().filesDir, "vault").apply { mkdirs() }
    private lateinit var app: AppDriver

    @After
    fun finish() { if (::app.isInitialized) app.finish() }

    private fun put(rel: String, text: String) = File(vault, rel).apply { parentFile!!.mkdirs(); writeText(text) }

    /** The HTML the screen's WebView shows. */
    private fun page(): String = shadowOf(app.find<WebView>()).lastLoadDataWithBaseURL.data

    /**
     * The path is relative to the working directory, and each viewer's name gives its own PNG.
     */
    private fun shot(name: String) = app.screenshot(File("target/viewers-$name.png"))

    @Test
    fun aCanvasFromHomeIsDrawnOpensItsFileNodeAndShowsAsText() {
        // Node a is a text node at the origin. Node b is a file node pointing at Bolo.md, placed
        // 300 to its right. Edge e, labelled leva, joins them.
        put("Plano.canvas", """{"nodes":[{"id":"a","type":"text","text":"# Ideia\nprimeira","x":0,"y":0,"width":200,"height":100},
            {"id":"b","type":"file","file":"Bolo.md","x":300,"y":0,"width":200,"height":100}],
            "edges":[{"id":"e","fromNode":"a","toNode":"b","label":"leva"}]}""")
        put("Bolo.md", "# Bolo\n\nfarinha\n")
        app = AppDriver.startedLater()
        app.open("Plano")
        shot("canvas")
        app.sees { it.containsAll(listOf("Plano", "View as text")) }
        // The fitted drawing puts the file node on the right half of the screen, level with the middle.
        val root = app.activity.window.decorView
        val (x, y) = root.width * 0.75f to root.height * 0.56f
        // Down and up share one down time and land 50 ms apart at the same point, which the view
        // reads as a tap rather than a drag.
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        app.settle()
        // Tapping the file node opened Bolo.md rendered, so its body text is in the WebView's
        // HTML.
        assertTrue(app.shows { "farinha" in page() })
        app.back()
        app.tap("View as text")
        app.settle()
        assertTrue(app.shows { it.containsAll(listOf("Plano", "CANVAS", "Edit")) })
        // The text view shows the canvas's raw JSON, with keys such as fromNode and the edge's
        // label.
        assertTrue(app.shows { "fromNode" in page() && "leva" in page() })
    }

    @Test
    fun aNotebookShowsItsCellsAndOpensOneAndADesktopFileShowsItsCode() {
        // The cells are the files inside the .lnb folder, named with a number in front.
        put("Cad.lnb/01 intro.md", "# Intro\n\n[site](https://example.org)\n")
        put("Cad.lnb/02 calc.py", "print(1 < 2)\n")
        put("Tela.lnh", "<h1>oi</h1>\n")
        app = AppDriver.startedLater()
        app.open("Cad")
        shot("notebook")
        // Checked only once the page holds ln-hint, so an earlier HTML load is not mistaken for
        // the notebook.
        val nb = app.until { page().takeIf { "ln-hint" in it } }
        assertTrue(nb, nb.contains("<body><p class=\"ln-hint\">Read-only view. Tap a cell to edit it.</p>"))
        // The code cell's link is percent-encoded, the Markdown cell renders an h1, and the Python
        // cell carries its language label.
        assertTrue(nb, listOf("lncell:02%20calc.py", "01 intro.md", "<h1", "Intro", "ln-cell-lang\">python").all { it in nb })
        // The < in print(1 < 2) is escaped and sits between highlighting spans.
        assertTrue(nb, "</span> &lt; <span" in nb)
        // A web link goes out to the browser.
        app.tapLink("https://example.org")
        // The browser intent's data is the link itself.
        assertEquals("https://example.org", app.until { shadowOf(app.activity).nextStartedActivity }.dataString)
        app.tapLink("lncell:02%20calc.py")
        // A code cell opens in the code editor.
        app.sees { it.containsAll(listOf("02 calc", "Read")) }
        // The code editor holds the cell file's text unchanged.
        app.awaits("print(1 < 2)\n") { app.find<NoteEditText>().text.toString() }
        app.back()
        app.back()
        app.open("Tela")
        shot("desktop")
        assertTrue(app.shows { it.containsAll(listOf("Tela", "LNH")) })
        // The .lnh file's HTML is not rendered: it is escaped and shown inside a pre block of
        // class code.
        assertTrue(app.shows { "&lt;h1&gt;oi&lt;/h1&gt;" in page() && "<pre class=\"code\">" in page() })
    }

    /** The table's add-row button, the top bar's last unlabelled button. */
    private fun tapAddRow() {
        // Keeps clickable nodes whose top edge is under 100 in root coordinates, which is the top
        // bar, and calls the rightmost one's click action directly instead of sending a touch.
        app.nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInRoot.top < 100f }
            .maxBy { it.boundsInRoot.left }.config[SemanticsActions.OnClick].action!!.invoke()
        app.settle()
    }

    private fun table() = JSONObject(File(vault, "Contas.lnd/table.json").readText())

    @Test
    fun aTableDocumentEditsARowAddsOneAndRevealsAndCopiesAPassword() {
        // The password is sealed first and put in through JSONObject, so the sealed string is
        // escaped as JSON in the file.
        val sealed = EngineSecure.seal("segredo".toByteArray(), "frase".toByteArray())
        put("Contas.lnd/table.json", JSONObject("""{"columns":[{"id":"n","name":"Nome","type":"text"},
            {"id":"s","name":"Senha","type":"password"},{"id":"ok","name":"Ativa","type":"checkbox"}],
            "rows":[{"id":"r1","cells":{"n":"Banco"}}],"next":2}""").apply {
                getJSONArray("rows").getJSONObject(0).getJSONObject("cells").put("s", sealed) }.toString())
        // A file under files/r1 belongs to row r1. The last step of the test opens it from that
        // row's form.
        put("Contas.lnd/files/r1/extrato.csv", "dia,valor\n1,10\n")
        app = AppDriver.startedLater()
        app.open("Contas")
        shot("table")
        app.tap("Banco")
        // The form masks the sealed password with dots and offers Reveal instead of showing it.
        assertTrue(app.shows { it.containsAll(listOf("Nome", "Senha", "••••••", "Reveal", "Ativa", "Apply")) })
        app.type("Banco Azul", "Nome")
        // The first node with a toggleable state is the Ativa checkbox, and its click action
        // switches it on.
        app.nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        app.tap("Apply", last = true)
        app.settle()
        // A single Apply writes both edits: n is renamed and ok becomes true.
        app.awaits("Banco Azul" to true) { table().getJSONArray("rows").getJSONObject(0).getJSONObject("cells").let { it.getString("n") to it.getBoolean("ok") } }
        assertTrue(app.shows { "Banco Azul" in it })

        // A new row opens its form at once.
        tapAddRow()
        app.sees { it.containsAll(listOf("New row", "Apply")) }
        app.type("Mercado", "Nome")
        app.tap("Apply", last = true)
        app.settle()
        // The new row is on disk beside the first one.
        app.awaits(2) { table().getJSONArray("rows").length() }
        assertTrue(app.shows { it.containsAll(listOf("Banco Azul", "Mercado")) })

        app.tap("Banco Azul")
        app.tap("Reveal")
        app.type("errada", "Passphrase")
        app.tap("Reveal", last = true)
        // A wrong passphrase shows an error and reveals nothing.
        assertTrue(app.shows { "Wrong passphrase" in it })
        app.type("frase", "Passphrase")
        app.tap("Reveal", last = true)
        assertTrue(app.texts().toString(), app.shows { it.containsAll(listOf("segredo", "Copy")) })
        app.tap("Copy", last = true)
        // Copy puts the plain password on the system clipboard.
        app.awaits("segredo") { ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString() }
        // The password on disk stays sealed.
        assertEquals(sealed, table().getJSONArray("rows").getJSONObject(0).getJSONObject("cells").getString("s"))
        // The row's attached files open in their viewer.
        app.tap("Banco Azul")
        app.tap("extrato.csv")
        app.settle()
        app.sees { it.containsAll(listOf("extrato.csv", "dia", "valor", "10")) }
    }

    @Test
    fun aTableOfANewerFormatSaysSoAndTakesNoNewRow() {
        // The file holds only a format field, which the viewer treats as newer than it can edit.
        put("Contas.lnd/table.json", """{"format":2}""")
        app = AppDriver.startedLater()
        app.open("Contas")
        assertTrue(app.shows { "This table was saved by a newer version of the app. Update the app to edit it." in it })
        shot("table-newer")
        tapAddRow()
        // The add-row tap is refused with a toast, and the file keeps exactly the text written
        // above.
        app.awaits("newer-format") { ShadowToast.getTextOfLatestToast() }
        assertEquals("""{"format":2}""", File(vault, "Contas.lnd/table.json").readText())
    }

    @Test
    fun imageCsvPdfAndCodeFilesOpenInTheirViewersAndCodeIsEditedOnDisk() {
        // The quoted Bia, a keeps its comma inside one cell.
        put("dados.csv", "nome,idade\nAna,30\n\"Bia, a\",25\n")
        put("script.py", "def f():\n    return 1 < 2\n")
        put("doc.pdf", "%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")
        // A real 40 by 30 red PNG, so decoding succeeds, unlike the plain-text png in the rules
        // test.
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
        File(vault, "foto.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        app = AppDriver.startedLater()
        app.open("foto")
        shot("image")
        assertTrue(app.shows { it.containsAll(listOf("foto.png", "PNG", "Open with…")) })
        app.tap("Open with…")
        val chooser = app.until { shadowOf(app.activity).nextStartedActivity }
        // The chooser wraps the VIEW intent in EXTRA_INTENT. Its data is a content URI under the
        // br.com.ralvaza.files authority, not a file path.
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(listOf(Intent.ACTION_VIEW, "image/png", "content://br.com.ralvaza.files/vault/foto.png"),
            listOf(view.action, view.type, view.dataString))
        app.back()

        app.open("dados")
        shot("csv")
        // 1 and 2 are row numbers shown by the viewer; they are not in the CSV.
        assertTrue(app.shows { it.containsAll(listOf("dados.csv", "nome", "idade", "1", "Ana", "30", "2", "Bia, a", "25")) })
        app.back()

        // Robolectric's PdfRenderer has no pdfium, so the viewer falls back to its message.
        app.open("doc")
        shot("pdf")
        assertTrue(app.shows { it.containsAll(listOf("This file can't be shown.", "Open with…")) })
        app.back()

        app.open("script")
        shot("code")
        // Python highlighting puts return and the number in spans and escapes the <.
        assertTrue(app.shows { "return</span> <span class=\"r3\">1</span> &lt; " in page() })
        app.tap("Edit")
        app.settle()
        app.find<NoteEditText>().text.append("# fim\n")
        app.settle(1200)
        // The appended line is saved verbatim after the existing text.
        app.awaits("def f():\n    return 1 < 2\n# fim\n") { File(vault, "script.py").readText() }
        app.tap("Read")
        app.settle()
        // Read mode renders again from the edited file.
        assertTrue(app.shows { "# fim" in page() })
    }

    @Test
    fun aSecureNoteMadeFromTheMenuUnlocksWithItsPassphraseAndStaysEncryptedOnDisk() {
        put("Bolo.md", "# Bolo\n")
        app = AppDriver.startedLater()
        app.tap("More")
        app.tap("New secure note", last = true)
        app.type("Cofre", "Secure note name")
        app.type("frase boa", "Passphrase")
        app.type("frase ruim", "Repeat passphrase")
        // The mismatch message appears while the repeat differs. Retyping the matching passphrase
        // lets Create go ahead.
        assertTrue(app.shows { "The passphrases do not match." in it })
        app.type("frase boa", "Repeat passphrase")
        app.tap("Create", last = true)
        app.settle()
        val file = File(vault, "Cofre.lne")
        assertTrue(app.shows { file.isFile })
        shot("secure-locked")
        app.sees { "This note is encrypted. Enter its passphrase to open it." in it }
        app.type("outra")
        app.tap("Open")
        // A wrong passphrase keeps the note locked.
        assertTrue(app.shows { "Wrong passphrase" in it })
        app.type("frase boa")
        app.tap("Open")
        assertTrue(app.shows { "Edit" in it })
        app.tap("Edit")
        app.settle()
        app.find<NoteEditText>().text.append("conta 1234")
        app.settle(1200)
        app.until { "conta 1234" in EngineSecure.open(file.readText(), "frase boa".toByteArray()) } // saved, sealed
        // The raw file on disk never contains the typed digits.
        assertFalse(file.readText().contains("1234"))
        app.tap("Read")
        app.settle()
        shot("secure-read")
        assertTrue(app.shows { "conta 1234" in page() })
        // Back on Home and in again: the session's passphrase opens it.
        app.back()
        app.open("Cofre")
        assertTrue(app.shows { "Edit" in it })
        // Reopening with the session's passphrase shows the saved text, while the file stays
        // sealed.
        assertTrue(app.shows { "conta 1234" in page() })
        assertFalse(file.readText().contains("1234"))
    }
}
