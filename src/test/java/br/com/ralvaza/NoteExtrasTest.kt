package br.com.ralvaza

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.provider.MediaStore
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** The note extras, each from an open note reached from the app's start. */
@RunWith(RobolectricTestRunner::class)
class NoteExtrasTest {
    @After
    fun finish() = AppDriver.finishAll()

    private val ctx get() = RuntimeEnvironment.getApplication()
    private val dir get() = File(ctx.filesDir, "vault")
    private fun put(rel: String, text: String) = File(dir, rel).apply { parentFile!!.mkdirs(); writeText(text) }
    private fun read(rel: String) = File(dir, rel).takeIf { it.isFile }?.readText()

    /** Waits for [rel] on disk to hold [text], then checks it. */
    private fun AppDriver.holds(rel: String, text: String) {
        runCatching { until { read(rel) == text } }
        assertEquals(text, read(rel))
    }

    // Frames come only as the clock moves: an open menu asks for frames without end. Each test has
    // its own data folder, which FileProvider's cache of roots (one per process) would not see.
    @Before
    fun frames() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** The sheet lists outline, tags, outgoing links (a missing one marked) and backlinks; a link opens its note. */
    @Test
    fun connectionsSheetListsTheNotesLinksAndOpensThem() {
        put("nota.md", "# Nota\n\n## Parte\n\ntexto #viagem [[outra]] e [[faltando]]\n")
        put("outra.md", "# Outra\n\nveja [[nota]]\n")
        val app = AppDriver("nota.md")
        app.idle()
        app.press("Connections")
        app.sees { it.containsAll(listOf("Outline", "Nota", "Parte", "viagem", "Outgoing links", "faltando", "not found", "Backlinks", "veja [[nota]]")) }
        assertEquals(2, app.texts().count { it == "Outra" })
        app.press("Outra")
        app.until { "outra" in app.texts() && "Backlinks" !in app.texts() }
    }

    /** The sheet's Properties edits a value and adds a property into the note's front matter. */
    @Test
    fun propertiesDialogSavesTheFrontMatter() {
        put("nota.md", "---\ntipo: rascunho\n---\n# Nota\n\ncorpo\n")
        val app = AppDriver("nota.md")
        app.idle()
        app.press("Connections")
        app.press("Properties")
        app.type("final", "rascunho")
        app.press("Text")
        app.type("lugar", "Name")
        app.type("Lisboa", "Value")
        app.press("Save")
        app.holds("nota.md", "---\ntipo: final\nlugar: Lisboa\n---\n# Nota\n\ncorpo\n")
        app.until { "Add property" !in app.texts() }
    }

    /** Home's menu makes a note from a template with its fields; the sheet applies another to it. */
    @Test
    fun templatesCreateANoteAndApplyToTheOpenOne() {
        put("Templates/Reunião.md", "---\ndescription: Ata\ntipo: reuniao\n---\n# {{title}}\n\nPauta: {{assunto}}\nSala: {{sala|A|B}}\n")
        put("Templates/Tarefa.md", "---\nestado: aberta\n---\n- [ ] {{passo}}\n")
        val app = AppDriver()
        app.idle()
        app.press("More")
        app.press("New from template")
        app.press("Reunião")
        app.type("Ata 1", "Note name")
        app.press("Create")
        app.press("B")
        app.type("orçamento", "assunto")
        app.press("Create")
        app.holds("Ata 1.md", "---\ntipo: reuniao\n---\n# Ata 1\n\nPauta: orçamento\nSala: B\n")
        assertTrue(app.shows { "Ata 1.md" in it })

        app.press("Connections")
        app.press("Template")
        app.press("Tarefa")
        app.press("Apply template")
        app.type("ligar", "passo")
        app.press("Create")
        app.holds("Ata 1.md", "---\ntipo: reuniao\nestado: aberta\n---\n# Ata 1\n\nPauta: orçamento\nSala: B\n\n- [ ] ligar\n")
    }

    /**
     * A picked image and a photo land beside the note and their embeds go into it; a scan's
     * pages (the scanner is a device: its result Intent is given) go in although text recognition
     * can't run here.
     */
    @Test
    fun imagePhotoAndScanAreEmbeddedInTheNote() {
        put("nota.md", "texto\n")
        val png = File(ctx.cacheDir, "foto.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47)) }
        val app = AppDriver("*editar:nota.md")
        app.idle()
        app.press("More tools")
        app.press("Insert image")
        val escolha = app.until { shadowOf(app.activity).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_GET_CONTENT, escolha.intent.action)
        shadowOf(app.activity).receiveResult(escolha.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        app.holds("nota.md", "![[imagem.jpg]]texto\n")

        app.press("More tools")
        app.press("Take photo")
        val camera = app.until { shadowOf(app.activity).nextStartedActivityForResult }.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val saida = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(ctx.cacheDir, "camera/" + saida.lastPathSegment).writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(app.activity).receiveResult(camera, Activity.RESULT_OK, null)
        val foto = saida.lastPathSegment!!
        app.holds("nota.md", "![[imagem.jpg]]![[$foto]]texto\n")
        assertTrue(File(dir, foto).isFile && File(dir, "imagem.jpg").readBytes().contentEquals(png.readBytes()))

        val pagina = Uri.fromFile(png)
        val resultado = Intent().apply { clipData = ClipData.newRawUri("", pagina).apply { addItem(ClipData.Item(pagina)) } }
        val link = mutableStateOf("")
        var feito = false
        MainScope().launch {
            attachScannedPages(mutableStateOf("nota.md"), "", "x", app.activity, app.activity.vault!!, DocumentScan.pages(resultado), link)
            feito = true
        }
        app.until { feito }
        val nomes = Regex("!\\[\\[(.+?)]]").findAll(link.value).map { it.groupValues[1] }.toList()
        assertEquals(2, nomes.size)
        assertTrue(nomes[0].endsWith("-1.jpg") && nomes[1].endsWith("-2.jpg"))
        assertTrue(nomes.all { File(dir, it).isFile })
    }

    /** Share as text and as PDF send their Intents; print asks the page for a print job. */
    @Test
    @Config(shadows = [PrintingWebView::class])
    fun shareAsTextOrPdfAndPrint() {
        put("nota.md", "# Nota\n\ncorpo\n")
        PrintingWebView.printed.clear()
        val app = AppDriver("nota.md")
        app.idle()
        app.press("Share note")
        app.press("Share as text")
        val texto = app.until { shadowOf(app.activity).nextStartedActivity }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, texto.action)
        assertEquals("nota", texto.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("# Nota\n\ncorpo", texto.getStringExtra(Intent.EXTRA_TEXT))

        app.press("Share note")
        app.press("Share as PDF")
        val pdf = app.until { shadowOf(app.activity).nextStartedActivity }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", pdf.type)
        assertEquals(Uri.parse("content://${ctx.packageName}.files/compartilhar/nota.pdf"), pdf.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertTrue(File(ctx.cacheDir, "compartilhar/nota.pdf").readText().startsWith("%PDF"))

        app.press("Share note")
        app.press("Save as PDF")
        app.until { PrintingWebView.printed.size == 2 }
        assertEquals(listOf("nota", "nota"), PrintingWebView.printed)
    }

    /** The bar over a conflict copy shows the diff, and keeping the copy writes it into the original and trashes it. */
    @Test
    fun conflictCopyBarShowsTheDiffAndKeepsTheCopy() {
        put("nota.md", "um\ndois\ntres\n")
        put("nota (Android).md", "um\nDOIS\ntres\nquatro\n")
        val app = AppDriver("nota (Android).md")
        app.idle()
        assertTrue(app.shows { "This is a conflicting copy of nota." in it })
        app.press("Show differences")
        assertTrue(app.shows { it.containsAll(listOf("Original", "nota.md", "um\ndois\ntres", "Conflict copy", "nota (Android).md", "um\nDOIS\ntres\nquatro")) })
        app.press("Close")
        app.press("Keep this copy")
        assertTrue(app.shows { "nota will be replaced with this copy." in it })
        app.press("Keep this copy")
        app.holds("nota.md", "um\nDOIS\ntres\nquatro\n")
        app.until { !File(dir, "nota (Android).md").exists() && "Keep original" !in app.texts() }
        assertTrue(app.shows { "nota" in it })
        app.awaits(listOf("nota (Android).md")) { runBlocking { app.activity.vault!!.trashList() }.map { it.path } }
    }

    /** The app's own numbered names (a second transcript, `entrevista (2).md`) are no conflict copies. */
    @Test
    fun aNumberedNameBesideItsBaseIsNoConflictCopy() {
        put("entrevista.md", "um\n")
        put("entrevista (2).md", "dois\n")
        val app = AppDriver("entrevista (2).md")
        app.idle()
        assertTrue(app.shows { "Edit" in it && "Keep original" !in it })
    }

    /** The conflict copy's lookup: a copy-shaped name whose original sits in the same folder. */
    @Test
    fun conflictCopyFindsItsOriginalOnlyBesideIt() {
        put("a/nota.md", "x")
        put("a/rel (1).md", "x")
        put("a/so (PC).md", "x")
        val vault = runBlocking { Vault.open(ctx) }
        assertEquals("a/nota.md", ConflictCopy.originalOf(vault, "a/nota (PC).md"))
        assertEquals("a/rel (1).md", ConflictCopy.originalOf(vault, "a/rel (1) (PC).md"))
        assertNull(ConflictCopy.originalOf(vault, "a/so (PC).md"))
        assertNull(ConflictCopy.originalOf(vault, "a/nota.md"))
        assertNull(ConflictCopy.originalOf(vault, "nota (PC).md"))
    }
}

/** Chromium doesn't run here: a page loads at once, and its print adapter writes a one-line PDF. */
@Implements(WebView::class)
class PrintingWebView : ShadowWebView() {
    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    @Implementation
    fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter {
        printed += name
        return object : PrintDocumentAdapter() {
            override fun onLayout(
                old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?, cb: LayoutResultCallback, extras: Bundle?,
            ) = cb.onLayoutFinished(PrintDocumentInfo.Builder(name).build(), true)

            override fun onWrite(pages: Array<PageRange>, out: ParcelFileDescriptor, cancel: CancellationSignal?, cb: WriteResultCallback) {
                FileOutputStream(out.fileDescriptor).write("%PDF-1.4\n%%EOF\n".toByteArray())
                cb.onWriteFinished(pages)
            }
        }
    }

    companion object {
        val printed = ArrayList<String>()
    }
}

/** Taps what shows [label], in the top window that shows it. */
private fun AppDriver.press(label: String) = tap(label, last = true)
