/*
 * Applies each transform gesture to the shared escala and desloca states. Scale is updated first,
 * so the offset rule sees the new scale.
 */
package br.com.ralvaza

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Zoom por pinça (de 1x a 8x) e arrasto; ao voltar a 1x o deslocamento zera.
internal class ZoomPanHandler(
	private val escala: MutableFloatState,
	private val desloca: MutableState<Offset>,
) : PointerInputEventHandler {
	override suspend fun PointerInputScope.invoke() =
		detectTransformGestures { _, pan, zoom, _ ->
			escala.floatValue = (escala.floatValue * zoom).coerceIn(1f, 8f)
			// Example: at 1.5x, a 0.5 pinch gives 0.75, which is clamped to 1, so the offset
			// resets instead of adding pan.
			desloca.value = if (escala.floatValue == 1f) Offset.Zero
				else desloca.value + pan
		}
}

/** Gestos de zoom e arrasto do visualizador de imagem, sobre os estados [scale] e [pan]. */
internal fun imageGestures(scale: MutableFloatState, pan: MutableState<Offset>): PointerInputEventHandler =
	ZoomPanHandler(scale, pan)
