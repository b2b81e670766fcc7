/*
 * Drives a document scan in three calls. start gets an IntentSender from the ML Kit scanner client
 * for the caller to launch. pages pulls the page image Uris out of the returned result Intent.
 * attach copies each page into the vault under the note and runs on-device text recognition on it.
 * The scanner client is rebuilt with fixed options on every start, so no state is kept between
 * calls, and attach handles pages one after another in their original order while suspending
 * during recognition.
 */
package br.com.ralvaza

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.time.LocalDateTime
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Wrapper of the Google Play Services Document Scanner. It only works on devices with
 * *Google Play Services* ([available]).
 * Results are imported through the [Vault] and inserted as `![[…]]` embeds ([ScanInsert]).
 */
object DocumentScan {
    /**
     * Passed to setPageLimit, so one scan returns at most 20 pages.
     */
    private const val MAX_PAGES = 20

    /** Is the Document Scanner available (Google Play Services present and usable). */
    fun available(ctx: Context): Boolean =
        runCatching {
            // Any status other than SUCCESS counts as unavailable, and an exception thrown by the
            // check also gives false through getOrDefault.
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) ==
                ConnectionResult.SUCCESS
        }.getOrDefault(false)

    /**
     * Gallery import is allowed and the output is JPEG only, which supplies the imageUri that
     * pages() reads from each page.
     */
    private fun scanner(): GmsDocumentScanner = GmsDocumentScanning.getClient(
        GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(true)
            .setPageLimit(MAX_PAGES)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build(),
    )

    /** Walks up the ContextWrapper chain to find the Activity the scanner is started from. */
    private fun activityOf(ctx: Context): Activity? =
        generateSequence(ctx) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull()

    /**
     * Opens the scanner. Instead of handing back an `Intent`, it calls [onSender] with the scanner's
     * `IntentSender`, to be launched via `startIntentSenderForResult`. Without a usable Activity or
     * on any failure, it reports [onFailure].
     */
    fun start(ctx: Context, onSender: (IntentSender) -> Unit, onFailure: () -> Unit) {
        // The elvis return makes onFailure's result the function's result, so nothing else runs
        // when no Activity is found in the wrapper chain.
        val activity = activityOf(ctx) ?: return onFailure()
        // runCatching covers throws while building the client or requesting the intent, and task
        // errors arrive through the failure listener, so either path ends in onFailure.
        runCatching {
            scanner().getStartScanIntent(activity)
                .addOnSuccessListener { onSender(it) }
                .addOnFailureListener { onFailure() }
        }.onFailure { onFailure() }
    }

    /** Pages ([Uri]) returned by the scanner. Empty if there is no result. */
    fun pages(data: Intent?): List<Uri> =
        GmsDocumentScanningResult.fromActivityResultIntent(data)?.pages?.map { it.imageUri }
            .orEmpty()

    /**
     * Imports the [pages] to [noteRel] (Vault) and returns the Markdown of the inserted `![[…]]` blocks,
     * each with the text recognized on its page. A page that can't be opened or imported is skipped.
     */
    suspend fun attach(ctx: Context, vault: Vault, noteRel: String, pages: List<Uri>): String {
        // Taken once so every page of this batch is named from the same timestamp, and index + 1
        // numbers the pages from 1. For example, 3 pages get numbers 1, 2 and 3, each passed with
        // a total of 3.
        val now = LocalDateTime.now()
        return pages.mapIndexedNotNull { index, uri ->
            val name = ScanInsert.pageName(now, index + 1, pages.size)
            // If the stream can't be opened the page yields null and mapIndexedNotNull drops it,
            // so the remaining pages still go through; use closes the stream once attachFile
            // returns.
            val target = ctx.contentResolver.openInputStream(uri)?.use { stream ->
                vault.attachFile(noteRel, stream, name)
            } ?: return@mapIndexedNotNull null
            // Recognition reads the scanner's own Uri, not the vault copy, and an empty string is
            // passed when nothing was recognized.
            ScanInsert.block(target.markdown, recognize(ctx, uri))
        }.let(ScanInsert::join)
    }

    /** Text recognition (on-device ML Kit); empty string if there is nothing legible or it fails. */
    private suspend fun recognize(ctx: Context, uri: Uri): String =
        runCatching {
            // A new recognizer is made per call and closed in finally, whether the task succeeds,
            // fails or the coroutine is cancelled.
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            try {
                // Bridges the Play Services task to suspension: success resumes with the Text, and
                // failure resumes with the exception, which runCatching turns into an empty
                // string, as it does if fromFilePath throws.
                suspendCancellableCoroutine<Text> { cont ->
                    recognizer.process(InputImage.fromFilePath(ctx, uri))
                        .addOnSuccessListener { cont.resume(it) }
                        .addOnFailureListener { cont.resumeWithException(it) }
                }.text
            } finally {
                recognizer.close()
            }
        }.getOrElse { if (it is CancellationException) throw it else "" }
}
