/*
 * Renders one PDF page as a lazy list item. A LaunchedEffect opens the page on the IO dispatcher
 * while holding the shared Mutex, draws it into a bitmap that is larguraPx wide, and returns both
 * the page's height-to-width ratio and that bitmap. The Box sizes itself from the ratio and shows
 * the bitmap once it is set. Every item that uses the same PdfRenderer must also use the same
 * Mutex, because only the lock keeps their page opens from overlapping.
 */
package br.com.ralvaza

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Um item da lista que mostra uma pagina do PDF. A imagem nasce numa corrotina. O tamanho e
 * reservado pela proporcao da pagina, entao rolar nao salta enquanto as paginas renderizam.
 */
private class PdfPageItem(
    private val larguraPx: Int,
    private val trava: Mutex,
    private val doc: PdfRenderer
) {
    @Composable
    operator fun LazyItemScope.invoke(pagina: Int) {
        // Keyed on page and width, so another page or a new width starts with no bitmap instead of
        // reusing the old image.
        var bitmap by remember(pagina, larguraPx) { mutableStateOf<Bitmap?>(null) }
        // Proporcao real, para reservar o espaco antes de o bitmap chegar.
        var melhorProporcao by remember(pagina) { mutableFloatStateOf(1.414f) }

        // Restarts when page or width changes. Leaving composition cancels the coroutine before
        // either state is written.
        LaunchedEffect(pagina, larguraPx) {
            // A trava serializa o acesso ao PdfRenderer, que abre uma pagina por vez.
            val (proporcao, imagem) = withContext(Dispatchers.IO) {
                trava.withLock {
                    doc.openPage(pagina).use { page ->
                        val p = page.height.toFloat() / page.width.toFloat()
                        val bmp = Bitmap.createBitmap(
                            larguraPx,
                            (larguraPx * p).toInt().coerceAtLeast(1),
                            Bitmap.Config.ARGB_8888
                        )
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        p to bmp
                    }
                }
            }
            // Both values are written after withContext returns, back on the effect's own context
            // rather than the IO thread.
            melhorProporcao = proporcao
            bitmap = imagem
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp)
                .aspectRatio(1f / melhorProporcao)
                .background(Color.White),
            contentAlignment = Alignment.TopStart
        ) {
            // Until the bitmap arrives, only the white box of reserved size shows.
            bitmap?.let {
                Image(it.asImageBitmap(), null, modifier = Modifier.fillMaxSize())
            }
        }
    }
}

/** A página [index] do [renderer] como item da lista do visualizador de PDF. */
@Composable
fun LazyItemScope.PdfPage(widthPx: Int, sync: Mutex, renderer: PdfRenderer, index: Int) {
    val item = remember(widthPx, sync, renderer) { PdfPageItem(widthPx, sync, renderer) }
    with(item) { invoke(index) }
}
