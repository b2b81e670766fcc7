/*
 * Shows the in-app manual. It reads the help HTML file named by the localized help_page string
 * from assets and wraps it with the note stylesheet through HelpPage.wrap. It then loads the
 * result into a WebView under a top bar with a back button, using a base URL built from the asset
 * path and the requested section.
 */
package br.com.ralvaza

import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView

/**
 * O manual dentro do app, renderizado como nota (com a mesma folha de estilo da nota), a partir
 * do HTML salvo em assets no aparelho. A seção da aba chega à página pela URL base.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpScreen(section: String, page: PageStyle, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val asset = HelpPage.assetName(stringResource(R.string.help_page))
    // Keyed on asset and page, so the file is read and wrapped again only when the localized page
    // name or the style changes, not on every recomposition.
    val html = remember(asset, page) {
        val src = ctx.assets.open("help/$asset").bufferedReader().use { it.readText() }
        HelpPage.wrap(src, page.noteCss)
    }
    val base = "android_asset/help/$asset"
    Scaffold(topBar = {
        TopAppBar(title = {}, navigationIcon = { BackAction(onBack) })
    }) { padding ->
        AndroidView(
            modifier = Modifier.padding(padding).fillMaxSize(),
            factory = { c ->
                WebView(c).apply {
                    setBackgroundColor(page.background)
                    // The client gets the same base path that the update block passes to
                    // noteBaseUrl.
                    webViewClient = NoteWebViewClient(base)
                }
            },
            update = { wv ->
                wv.setBackgroundColor(page.background)
                wv.loadDataWithBaseURL(noteBaseUrl(base, section), html, "text/html", "UTF-8", null)
            },
        )
    }
}
