package br.com.ralvaza

/**
 * Helpers for the bundled help pages.
 */
object HelpPage {
    /**
     * Asset file name of the help page for [page]: "app" maps to "app_pt_BR.html"; any other
     * page has "-" replaced by "_" and ".html" appended.
     */
    fun assetName(page: String): String =
        if (page == "app") "app_pt_BR.html"
        else page.replace('-', '_') + ".html"

    /**
     * Wraps the body [fragment] of a page and the stylesheet [css] in a minimal standalone
     * HTML document.
     */
    fun wrap(fragment: String, css: String): String =
        "<!doctype html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
            "<style>$css</style></head><body>$fragment</body></html>"
}
