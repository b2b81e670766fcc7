/*
 * Stores a scroll position as a 0..1 fraction of content height and restores it as a pixel Y.
 */
package br.com.ralvaza

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Posição de scroll como fração da altura do conteúdo, convertível de volta para um Y em
 * pixels limitado ao scroll máximo.
 */
object ScrollFraction {
    fun of(scrollY: Int, contentPx: Int): Float =
        if (contentPx > 0) (scrollY.toFloat() / contentPx).coerceIn(0f, 1f) else 0f

    /**
     * The Y is clamped to the scrollable range, so fraction 0.9 with content 1000 and view 400
     * gives 900, clamped to 600.
     */
    fun toY(fraction: Float, contentPx: Int, viewPx: Int): Int =
        (fraction.coerceIn(0f, 1f) * contentPx).roundToInt().coerceIn(0, max(0, contentPx - viewPx))
}
