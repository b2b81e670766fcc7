/*
 * Maps the parts of a clicked link's URI to one of four reactions for the caller to act on. Only
 * the scheme, path and fragment are read, and a "file" target is compared with the current page
 * after its leading slash is removed.
 */
package br.com.ralvaza

/**
 * Como o app reage a um link clicado:
 *  - Ignore: esquemas desconhecidos, caminho vazio ou a própria página sem fragmento;
 *  - Browser: http, https e mailto;
 *  - Scroll: link para a própria página com fragmento (#anchor);
 *  - Open(path, fragment): link "file" para outra página.
 */
sealed class PageLink {
    object Ignore : PageLink()
    object Browser : PageLink()
    object Scroll : PageLink()
    data class Open(val path: String, val fragment: String) : PageLink()

    companion object {
        /**
         * Decide a [PageLink] do alvo de um clique. [self] é a página atual
         * (sem barra inicial) — o mesmo arquivo, com fragmento, é uma rolagem na
         * página, não outra página.
         */
        fun of(scheme: String?, path: String?, fragment: String?, self: String): PageLink =
            when (scheme) {
                "http", "https", "mailto" -> Browser
                "file" -> path?.removePrefix("/")
                    ?.takeIf { it.isNotEmpty() }
                    ?.let {
                        when {
                            // On the same page, a non-null fragment (even an empty one) means a
                            // scroll, and with no fragment the click is ignored. For example, with
                            // self "a.md", path "/a.md" and fragment "x", the result is Scroll.
                            it == self && fragment != null -> Scroll
                            it == self -> Ignore
                            else -> Open(it, fragment.orEmpty())
                        }
                    }
                    ?: Ignore
                else -> Ignore
            }
    }
}
