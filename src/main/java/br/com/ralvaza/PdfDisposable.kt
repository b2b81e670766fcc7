/*
 * Closes the renderer when the effect is disposed. A null renderer makes dispose do nothing.
 */
package br.com.ralvaza

import android.graphics.pdf.PdfRenderer
import androidx.compose.runtime.DisposableEffectResult

/**
 * Libera o PdfRenderer quando a tela sai da composicao.
 */
class PdfDisposable(private val doc: PdfRenderer?) : DisposableEffectResult {
    override fun dispose() {
        doc?.close()
    }
}
