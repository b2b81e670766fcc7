/*
 * Routes taps in the note reader WebView by URI scheme: lntask toggles a task line in the vault,
 * web and mail links start an external activity, and file links open another note or file through
 * callbacks. It also highlights find matches and restores the reading position once a page loads.
 */
package br.com.ralvaza

import android.content.Context
import android.content.Intent
import android.view.HapticFeedbackConstants
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NoteReaderClient(
    private val scope: CoroutineScope,
    private val onOpenNote: (String, String) -> Unit,
    private val onOpenFile: (String) -> Unit,
    private val vault: Vault,
    private val rel: MutableState<String>,
    private val salvo: AtomicReference<String>,
    private val nota: MutableState<OpenNote?>,
    private val recargaHtml: MutableIntState,
    private val ctx: Context,
    private val find: String,
) : NoteWebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView,
        req: WebResourceRequest
    ): Boolean {
        val uri = req.url
        when (uri.scheme) {
            "lntask" -> {
                // A payload that isn't a number is ignored, but the link is still consumed because
                // the branch returns true.
                uri.schemeSpecificPart.toIntOrNull()?.let { line ->
                    view.performHapticFeedback(
                        HapticFeedbackConstants.KEYBOARD_TAP
                    )
                    // The toggle runs in scope; if it fails, nothing is reread and the counter is
                    // not bumped.
                    scope.launch {
                        runCatching {
                            vault.toggleTask(rel.value, line)
                        }.onSuccess {
                            // If the reread fails, salvo and nota keep their old values, yet
                            // recargaHtml still increments.
                            val recarregada =
                                runCatching { vault.read(rel.value) }
                                    .getOrNull()
                            recarregada?.let { n ->
                                salvo.set(n.text)
                                nota.value = n
                            }
                            recargaHtml.intValue = recargaHtml.intValue + 1
                        }
                    }
                }
                return true
            }
            "http", "https", "mailto" -> {
                // If no activity can handle the link, runCatching swallows the error; the tap is
                // still consumed.
                runCatching {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
                return true
            }
            "file" -> {
                val path = uri.path?.removePrefix("/") ?: return true
                // For a link to the open note, a fragment makes this return false so the WebView
                // handles the anchor itself, and no fragment makes it return true to block the
                // load.
                if (path == rel.value) {
                    return uri.fragment == null
                }
                if (path.isNote()) {
                    onOpenNote(path, uri.fragment ?: "")
                } else {
                    onOpenFile(path)
                }
                return true
            }
            else -> return true
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // A blank query skips findAllAsync, so nothing is highlighted.
        if (find.isNotBlank()) view.findAllAsync(find)
        (view.tag as? Float)?.takeIf { it > 0f }?.let {
            view.restoreReading(it)
        }
    }
}
