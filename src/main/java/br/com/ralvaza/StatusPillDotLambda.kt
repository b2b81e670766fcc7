/*
 * Composable that draws a 12 dp round dot filled with the column's color.
 */
package br.com.ralvaza

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class StatusPillDotLambda(
    private val `$col`: Column,
) : @Composable() () -> Unit {
    @Composable()
    override fun invoke() {
        // hexColor may return null, and the dot is then filled gray instead.
        val color = hexColor(
            hex = `$col`.color,
        )
        // clip comes before background so the fill is cut to the circle; with the order reversed,
        // a square of color would be painted.
        androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier
            .size(
                size = 12.dp,
            )
            .clip(
                shape = CircleShape,
            )
            .background(
                color = color ?: Color.Gray,
            ),
        )
    }
}
