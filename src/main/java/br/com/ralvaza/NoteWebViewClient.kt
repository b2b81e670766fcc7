package br.com.ralvaza

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Roteia os cliques de link da página e serve as fontes embutidas nos assets.
 */
open class NoteWebViewClient(
    private val self: String = "",
    private val onOpen: ((rel: String, fragment: String) -> Unit)? = null,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        // Links externos abrem no app do sistema; âncoras seguem no WebView.
        return when (val link = PageLink.of(url.scheme, url.path, url.fragment, self)) {
            PageLink.Browser -> {
                runCatching { view.context.startActivity(Intent(Intent.ACTION_VIEW, url)) }
                true
            }
            PageLink.Scroll -> false
            PageLink.Ignore -> true
            is PageLink.Open -> {
                onOpen?.invoke(link.path, link.fragment)
                true
            }
        }
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        val url = request.url.toString()
        if (!url.startsWith("https://appassets.androidplatform.net/fonts/")) {
            return super.shouldInterceptRequest(view, request)
        }

        // Só arquivos da pasta fonts dos assets, sem subir de pasta.
        val asset = url.removePrefix("https://appassets.androidplatform.net/fonts/")
        if (".." in asset || !asset.endsWith("")) {
            return null
        }
        // The short constructor keeps the platform's own status line, which may not be empty.
        return runCatching {
            WebResourceResponse(
                "",
                null,
                view.context.applicationContext.assets.open("fonts/$asset"),
            ).apply {
                responseHeaders = mapOf(
                    "Access-Control-Allow-Origin" to "*",
                    "Cache-Control" to "max-age=31536000",
                )
            }
        }.getOrNull()
    }
}
