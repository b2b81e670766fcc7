/*
 * Two Compose screens show vault content as HTML in a WebView. Each keeps a nullable HTML state,
 * fills it from the vault inside a LaunchedEffect and shows LoadingScreen while it is still null.
 * Any rendering failure becomes an escaped paragraph holding the exception message. Once HTML is
 * present, a header is spliced in after the first "<body>" tag, an AndroidView creates the WebView
 * once, and its update block loads the final document.
 */
package br.com.ralvaza

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale
import org.json.JSONObject

/**
 * Mostra uma bundle de notebook inteira numa WebView, com uma dica no topo. Links `lncell:`
 * abrem a célula, `file:` abre o arquivo e http/https/mailto vão pro app externo.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotebookScreen(
    vault: Vault, relBundle: String, page: PageStyle, onBack: () -> Unit,
    onOpenCell: (String) -> Unit, onOpenFile: (String) -> Unit,
) {
    // The state is keyed only on relBundle and page, not on screen width, so after a width change
    // the old HTML stays on screen until the new render replaces it.
    val html = remember(relBundle, page) { mutableStateOf<String?>(null) }
    val ctx = LocalContext.current
    val screenW = LocalConfiguration.current.screenWidthDp
    val density = LocalDensity.current.density
    // Re-renders whenever the bundle, page style or screen width in dp changes.
    LaunchedEffect(relBundle, page, screenW) {
        // Rendering starts only after NoteWrites.awaitAll returns.
        NoteWrites.awaitAll()
        // The run string is formatted with the literal arguments "%1" and "%2", so the JSON
        // carries those markers in place of real values.
        val strings = JSONObject()
            .put("run", ctx.getString(R.string.notebook_run, "%1", "%2"))
            .put("truncated", ctx.getString(R.string.notebook_truncated))
            .put("empty", ctx.getString(R.string.notebook_empty))
        // For example, a 411dp screen passes 355 as the width. On failure the string template
        // turns a null message into "null" before escaping.
        html.value = runCatching {
            // Largura menos o padding horizontal da tela (28dp de cada lado).
            vault.notebookHtml(relBundle, page, screenW - 56, density, strings)
        }.getOrElse { "<p>" + TextUtils.htmlEncode("${it.message}") + "</p>" }
    }
    Scaffold(
        topBar = { TopAppBar(title = { DisplayTitle(relBundle.substringAfterLast('/')) }, navigationIcon = { BackAction(onBack) }) },
    ) { inner ->
        val t = stringResource(R.string.notebook_hint)
        Column(Modifier.fillMaxSize().padding(inner)) {
            val h = html.value
            if (h == null) { Box(Modifier.weight(1f)) { LoadingScreen() } } else {
                val prefix = relBundle + "/"
                // replaceFirst matches only the exact text "<body>", so a body tag with attributes
                // gets no hint.
                val doc = h.replaceFirst("<body>", "<body><p class=\"ln-hint\">" + TextUtils.htmlEncode(t) + "</p>")
                // Because doc is rebuilt on recomposition, update calls loadDataWithBaseURL again
                // with the bundle prefix as the base.
                AndroidView(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    factory = { c ->
                        WebView(c).apply {
                            setBackgroundColor(page.background)
                            settings.textZoom = AppSettingsStore.webTextZoom(c)
                            webViewClient = object : NoteWebViewClient() {
                                override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                                    val u = req.url
                                    // For example, "lncell:cell%201" in bundle "nb" opens "nb/cell
                                    // 1". A file path loses its leading slash, and runCatching
                                    // swallows a failed startActivity such as one with no handler.
                                    when (u.scheme) {
                                        "lncell" -> onOpenCell(prefix + u.schemeSpecificPart)
                                        "file" -> u.path?.removePrefix("/")?.let { onOpenFile(it) }
                                        "http", "https", "mailto" -> runCatching { c.startActivity(Intent(Intent.ACTION_VIEW, u)) }
                                        else -> {}
                                    }
                                    // Every URL is consumed, so the WebView never navigates by
                                    // itself, and unlisted schemes do nothing.
                                    return true
                                }
                            }
                        }
                    },
                    update = { wv -> wv.loadDataWithBaseURL(noteBaseUrl(prefix, ""), doc, "text/html", "UTF-8", null) },
                )
            }
        }
    }
}

/**
 * Arquivo de formato do desktop (lnc/lns/lnh): mostra o código com um cabeçalho que indica
 * o tipo do arquivo e que ele só é editável no desktop.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DesktopFileScreen(vault: Vault, rel: String, page: PageStyle, onBack: () -> Unit) {
    val html = remember(rel, page) { mutableStateOf<String?>(null) }
    LaunchedEffect(rel, page) {
        // Unlike the notebook screen, this render does not wait on pending note writes and does
        // not depend on screen width.
        html.value = runCatching { vault.codeHtml(rel, page) }
            .getOrElse { "<p>" + TextUtils.htmlEncode("${it.message}") + "</p>" }
    }
    // The extension is lowercased with Locale.ROOT, so "b.LNH" maps to kind_lnh. Any other
    // extension, or none, falls back to kind_lns.
    val title = stringResource(
        when (rel.substringAfterLast('.').lowercase(Locale.ROOT)) {
            "lnc" -> R.string.kind_lnc
            "lnh" -> R.string.kind_lnh
            else -> R.string.kind_lns
        }
    )
    val note = stringResource(R.string.desktop_only)
    Scaffold(
        topBar = { TopAppBar(title = { DisplayTitle(rel.substringAfterLast('/')) }, navigationIcon = { BackAction(onBack) }) },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            val h = html.value
            if (h == null) { Box(Modifier.weight(1f)) { LoadingScreen() } } else {
                // The header div uses inline styles, and its title and note are HTML-escaped
                // before insertion.
                val doc = h.replaceFirst(
                    "<body>",
                    "<body><div style=\"padding:4px 16px 12px;border-bottom:1px solid #8884;" +
                        "margin-bottom:8px;font:15px/1.4 sans-serif\"><b>" + TextUtils.htmlEncode(title) +
                        "</b><br>" + TextUtils.htmlEncode(note) + "</div>",
                )
                // The document is loaded with a null base URL, and link handling is left entirely
                // to NoteWebViewClient.
                AndroidView(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    factory = { c -> WebView(c).apply { setBackgroundColor(page.background); webViewClient = NoteWebViewClient(); settings.textZoom = AppSettingsStore.webTextZoom(c) } },
                    update = { wv -> wv.loadDataWithBaseURL(null, doc, "text/html", "UTF-8", null) },
                )
            }
        }
    }
}
