/*
 * Scrolls the reader back to a saved position. The fraction is applied once the page has laid
 * out, so the content height it is measured against is known.
 */
package br.com.ralvaza

import android.webkit.WebView
import kotlin.math.roundToInt

/** Rola a leitura até a fração [fraction] da altura do conteúdo. */
fun WebView.restoreReading(fraction: Float) {
    post {
        val conteudo = (contentHeight * resources.displayMetrics.density).roundToInt()
        scrollTo(0, ScrollFraction.toY(fraction, conteudo, height))
    }
}
