/*
 * A pill for a base option value, coloured by the column's tone for it (toneRgb): the tone as the
 * background with contrasting ink, or the theme's surface variant when the value has no tone.
 */
package br.com.ralvaza

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun Pill(text: String, tone: String?) {
    val rgb = tone?.let { toneRgb(it) }
    if (rgb == null) {
        Pill(text, MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        val bg = Color(0xFF000000 or rgb.toLong())
        Pill(text, bg, inkOn(bg))
    }
}
