/*
 * Renders one page to a white bitmap of the given width and stores the page's height/width ratio
 * in proporcao.
 */
package br.com.ralvaza

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Renderiza uma página para um bitmap na largura pedida; null se a renderização falhar.
// Uma página por vez, sob a trava.
internal suspend fun renderPdfPage(
	trava: Mutex,
	doc: PdfRenderer,
	i: Int,
	larguraPx: Int,
	proporcao: MutableFloatState,
): Bitmap? = trava.withLock {
	runCatching {
		// use closes the page even if render throws, and runCatching then yields null.
		doc.openPage(i).use { pg ->
			proporcao.floatValue = pg.height.toFloat() / pg.width
			// Height comes from the ratio: 1000 px at 1.414 gives 1414, and it is never below 1.
			Bitmap.createBitmap(larguraPx,
				(larguraPx * proporcao.floatValue).toInt().coerceAtLeast(1),
				Bitmap.Config.ARGB_8888).also {
				it.eraseColor(AndroidColor.WHITE)	// senão fica transparente
				pg.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
			}
		}
	}.getOrNull()
}
