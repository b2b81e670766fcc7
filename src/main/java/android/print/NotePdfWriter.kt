/*
 * Produces a PDF file from a print adapter by running its two stages in order. start() requests
 * the layout, and only a finished layout calls write(). write() opens the target file and asks the
 * adapter for every page. One cancellation signal is shared by both stages.
 */
package android.print

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import java.io.File

// Gera o PDF do adapter em `out`: primeiro o layout, depois a escrita no arquivo.
// `done` recebe true só quando a escrita termina; falha ou cancelamento dão false.
internal class NotePdfWriter(
    private val adapter: PrintDocumentAdapter,
    private val attributes: PrintAttributes,
    private val out: File,
    private val done: (Boolean) -> Unit,
) {
    /**
     * Passed to both onLayout and onWrite, so cancelling it reaches whichever stage is running.
     */
    private val cancel = CancellationSignal()

    fun start() {
        // The null old attributes mean there is no earlier layout to compare against; the extras
        // bundle is also null.
        adapter.onLayout(null, attributes, cancel, object : PrintDocumentAdapter.LayoutResultCallback() {
            // The document info and the changed flag are ignored, so any finished layout leads
            // straight to writing.
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) = write()
            override fun onLayoutFailed(error: CharSequence?) = done(false)
            override fun onLayoutCancelled() = done(false)
        }, null)
    }

    private fun write() {
        // MODE_TRUNCATE clears bytes left over from a longer earlier file at this path.
        val pfd = ParcelFileDescriptor.open(
            out,
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or
                ParcelFileDescriptor.MODE_TRUNCATE,
        )
        // O descritor é fechado em qualquer desfecho da escrita, antes de avisar `done`.
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), pfd, cancel, object :
            PrintDocumentAdapter.WriteResultCallback() {
            // The returned page ranges are not checked.
            override fun onWriteFinished(pages: Array<PageRange>) {
                pfd.close(); done(true)
            }

            override fun onWriteFailed(error: CharSequence?) {
                pfd.close(); done(false)
            }

            override fun onWriteCancelled() {
                pfd.close(); done(false)
            }
        })
    }
}
