/*
 * Runs the locked page render on the IO dispatcher and stores the bitmap, or null on failure, in
 * pagina.
 */
package br.com.ralvaza

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

// Renderiza no IO e põe o resultado direto no estado da tela.
internal suspend fun loadPdfPage(
	trava: Mutex,
	doc: PdfRenderer,
	i: Int,
	larguraPx: Int,
	proporcao: MutableFloatState,
	pagina: MutableState<Bitmap?>,
) {
	val b = withContext(Dispatchers.IO) {
		renderPdfPage(trava, doc, i, larguraPx, proporcao)
	}
	// A failed render writes null, replacing any earlier bitmap.
	pagina.value = b
}
