/*
 * Builds the web view that previews a task's note inside the task screen. The view keeps itself in
 * views[0] so the screen can pass taps on to it (EmbeddedWebView takes no real touches, so the
 * page never fights the screen's scrolling). Links open through onEvent (target, anchor); the page
 * is rendered by the core in scope and loaded with the note's base URL, and a failed render is
 * reported through onResult. When a page finishes, altura gets its content height in dp and
 * carregadas counts the load.
 */
package br.com.ralvaza

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun taskScreenWebViewFactory(
    views: Array<EmbeddedWebView?>,
    style: PageStyle,
    scope: CoroutineScope,
    key: String,
    onEvent: (String, String) -> Unit,
    onResult: (String) -> Unit,
    vault: Vault,
    altura: MutableIntState,
    carregadas: MutableIntState,
    context: Context,
): EmbeddedWebView {
    val wv = EmbeddedWebView(context)
    views[0] = wv
    wv.setBackgroundColor(style.background)
    wv.settings.textZoom = AppSettingsStore.webTextZoom(context)
    wv.webViewClient = object : NoteWebViewClient(key, onEvent) {
        override fun onPageFinished(view: WebView, url: String?) {
            // contentHeight is in CSS pixels, which match dp at the default zoom.
            altura.intValue = view.contentHeight
            carregadas.intValue++
        }
    }
    val dm = context.resources.displayMetrics
    scope.launch {
        runCatching { vault.html(key, style, (dm.widthPixels / dm.density).toInt(), dm.density) }
            .onSuccess { wv.loadDataWithBaseURL(noteBaseUrl(key, ""), it, "text/html", "UTF-8", null) }
            .onFailure { onResult(it.message ?: it.toString()) }
    }
    return wv
}
