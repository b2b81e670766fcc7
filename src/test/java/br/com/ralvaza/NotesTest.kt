package br.com.ralvaza

import android.content.Intent
import android.graphics.Typeface
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The note jobs from the app's start: read, edit, create, find and replace. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotesTest {
    @After
    fun finish() = AppDriver.finishAll()

    private val vault = File(RuntimeEnvironment.getApplication().filesDir, "vault").apply { mkdirs() }

    private fun AppDriver.page(): String = shadowOf(find<WebView>()).lastLoadDataWithBaseURL.let { it.baseUrl + " " + it.data }

    private fun file(name: String) = File(vault, name).readText()

    @Test
    fun readingANoteFromHomeShowsItsHtmlAndFollowsItsLinks() {
        File(vault, "Bolo.md").writeText("# Bolo\n\nMisture **farinha** e [[Cobertura]]. Veja https://example.org\n\n- [ ] ovos\n")
        File(vault, "Cobertura.md").writeText("chocolate\n")
        val app = AppDriver.startedLater()
        app.tap("Bolo")
        app.settle()
        assertTrue(app.shows { it.containsAll(listOf("Bolo", "Edit")) })
        val page = app.until { app.page() }
        assertTrue(page, page.startsWith("file:///Bolo.md <!doctype html>"))
        assertTrue(page, Regex("<h1[^>]*>.*Bolo</h1>").containsMatchIn(page) && "<strong>farinha</strong>" in page)
        // The page's fonts are served from the app's assets.
        val wv = app.find<WebView>()
        val font = Regex("url\\('([^']+/Inter-Regular.ttf)'\\)").find(page)!!.groupValues[1]
        val served = shadowOf(wv).webViewClient.shouldInterceptRequest(wv, webRequest(font))!!.data.readBytes()
        assertEquals(app.activity.assets.open("fonts/inter/Inter-Regular.ttf").readBytes().size, served.size)

        // The task box ticks the task in the file.
        assertTrue(app.tapLink(Regex("href=\"(lntask:\\d+)\"").find(page)!!.groupValues[1]))
        app.until { "- [x] ovos" in file("Bolo.md") }
        // A heading of the same note scrolls in place.
        assertFalse(app.tapLink("file:///Bolo.md#bolo"))
        // A web link goes out to the browser; the wiki link opens its note.
        assertTrue(app.tapLink("https://example.org"))
        val out = app.until { shadowOf(app.activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW to "https://example.org", out.action to out.dataString)
        assertTrue(app.tapLink(Regex("href=\"(file:///Cobertura[^\"]*)\"").find(page)!!.groupValues[1]))
        assertTrue(app.shows { "Cobertura" in it })
        app.until { app.page().startsWith("file:///Cobertura.md") }
        assertTrue(app.page(), app.page().startsWith("file:///Cobertura.md") && "chocolate" in app.page())
    }

    @Test
    fun editingANoteFromHomeSavesItToTheVault() {
        File(vault, "Bolo.md").writeText("Bolo\n")
        val app = AppDriver.startedLater()
        app.tap("Bolo")
        app.settle()
        app.tap("Edit")
        app.settle()
        val field = app.find<NoteEditText>()
        // The body font is the bundled one, not the system fallback.
        assertNotSame(Typeface.SANS_SERIF, field.typeface)
        field.setSelection(0)
        app.tap("Heading")
        // Typing Enter on the blank last line and then a word, in one breath (one undo step).
        field.text.insert(field.length(), "\n")
        field.text.insert(field.length(), "farinha")
        app.settle(1200)
        app.awaits("# Bolo\n\nfarinha") { file("Bolo.md") }
        app.tap("Undo")
        app.settle(1200)
        app.awaits("# Bolo\n") { file("Bolo.md") }
    }

    @Test
    fun aNewNoteFromHomeIsNamedFromItsFirstLine() {
        File(vault, "Bolo.md").writeText("Bolo\n")
        val app = AppDriver.startedLater()
        app.tap("New note")
        app.settle()
        app.find<NoteEditText>().text.insert(0, "Compras\nleite\n")
        app.settle(1200)
        app.tap("Back")
        app.settle(300)
        // The name is the first line as NoteName cleans it (its patterns are emptied in this source).
        val name = NoteName.clean("Compras") + ".md"
        app.awaits(setOf("Bolo.md", name)) { vault.list()!!.toSet() }
        app.awaits("Compras\nleite\n") { file(name) }
        assertTrue(app.shows { name.removeSuffix(".md") in it })
    }

    @Test
    fun aSearchHitOpensTheNoteWithItsTermAndReplaceAllChangesTheFile() {
        File(vault, "Gatos.md").writeText("O gato e a Gata.\nGATO dorme.\n")
        val app = AppDriver.startedLater("*buscar:gato")
        app.tap("GATO dorme.")
        app.settle()
        app.tap("Edit")
        app.settle()
        app.sees { "1 of 2" in it }
        app.type("gat", "Find")
        assertTrue(app.shows { "1 of 3" in it })
        app.tap("Show replace")
        app.type("cão", "Replace with")
        app.tap("Replace all")
        app.settle(1200)
        app.awaits("O cãoo e a cãoa.\ncãoO dorme.\n") { file("Gatos.md") }
        assertTrue(app.shows { "0 of 0" in it })
        app.tap("Undo")
        app.settle(1200)
        app.awaits("O gato e a Gata.\nGATO dorme.\n") { file("Gatos.md") }
    }
}
