/*
 * Renders note HTML in an offscreen WebView and uses the WebView's print adapter in one of two
 * ways: it writes an A4 PDF into the cache and shares it, or it opens a system print job. load
 * creates the WebView and runs its callback once the page finishes loading. write wraps that
 * callback in a cancellable coroutine with a time limit, passes the adapter to NotePdfWriter, and
 * destroys the WebView afterwards. printDialog instead hands the WebView to hold, so the caller
 * keeps it alive and destroys it.
 */
package br.com.ralvaza

import android.content.Context
import android.graphics.Color
import android.print.NotePdfWriter
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * PDF via [NotePdfWriter]: o WebView carrega o HTML, e o PrintDocumentAdapter é
 * paginado e gravado num File nosso por [NotePdfWriter].
 */
object NotePdf {

    // Paleta fixa: o PDF não segue o tema.
    val PAGE = PageStyle(false, Color.WHITE, Color.BLACK)
    const val WIDTH_DP = 700
    const val DENSITY = 2f
    private const val TIMEOUT_MS = 30_000L
    private const val MARGIN_MILS = 590        // ≈15mm (1mm = 39,37 mils) — folga mínima
    /**
     * Each read builds a new PrintAttributes, so the PDF writer and the print dialog always get
     * identical but separate objects.
     */
    internal val atributos: PrintAttributes
        get() = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 300, 300))
            .setMinMargins(PrintAttributes.Margins(MARGIN_MILS, MARGIN_MILS, MARGIN_MILS, MARGIN_MILS))
            .build()

    /** WebView fora da tela com o HTML carregado. `ready` roda no 1º onPageFinished. Caller destrói. */
    internal fun load(ctx: Context, rel: String, html: String, ready: (WebView) -> Unit): WebView {
        val wv = WebView(ctx)
        var done = false                    // onPageFinished pode disparar mais de uma vez — executa só uma
        wv.webViewClient = object : NoteWebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) { if (!done) { done = true; ready(view) } }
        }
        wv.loadDataWithBaseURL(noteBaseUrl(rel, ""), html, "text/html", "UTF-8", null)
        return wv
    }

    /** Grava o PDF num File; retorna se gerou. */
    private suspend fun write(ctx: Context, rel: String, html: String, out: File): Boolean {
        var wv: WebView? = null
        return try {
            withTimeoutOrNull(TIMEOUT_MS) {
                suspendCancellableCoroutine<Boolean> { cont ->
                    val finish = { ok: Boolean -> if (cont.isActive) cont.resume(ok) }
                    // wv is assigned here so the finally block can destroy it whether the write
                    // succeeds, fails, throws or times out.
                    wv = load(ctx, rel, html) { webView ->
                        try {
                            val adapter = webView.createPrintDocumentAdapter(NoteShare.stem(rel))
                            NotePdfWriter(adapter, atributos, out, finish).start()
                        } catch (_: Throwable) { finish(false) }
                    }
                }
            } ?: false
        } finally {
            wv?.destroy()
        }
    }

    /** Direto no share (sem diálogo): gera o PDF no cache e abre o share sheet. */
    suspend fun share(ctx: Context, rel: String, html: String): Boolean = try {
            val out = NoteShare.cacheFile(ctx, "${NoteShare.stem(rel)}.pdf")
            // A write that reports success but leaves an empty file still counts as failure, and
            // the share sheet is not opened.
            val ok = write(ctx, rel, html, out) && out.length() > 0L
            if (ok) { NoteShare.sendFile(ctx, out, "application/pdf"); true } else false
        } catch (_: Throwable) { false }

    /** Abre o diálogo de impressão do sistema usando o WebView como PrintDocumentAdapter. */
    fun printDialog(ctx: Context, rel: String, html: String, hold: (WebView) -> Unit) {
        // hold receives the WebView at once, before the page has loaded; the print call only runs
        // later, inside the ready callback.
        hold(load(ctx, rel, html) { webView ->
            val job = NoteShare.stem(rel)
            // If the PrintManager service is unavailable, the safe call skips printing and no
            // error reaches the caller.
            ctx.getSystemService(PrintManager::class.java)
                ?.print(job, webView.createPrintDocumentAdapter(job), atributos)
        })
    }
}
