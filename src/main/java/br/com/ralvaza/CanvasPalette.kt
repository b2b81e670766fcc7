/*
 * Derives canvas colors from a paper and ink pair by blending paper toward ink at fixed fractions,
 * with stronger fractions for nodes and grid when paper is dark.
 */
package br.com.ralvaza

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

// Linear blend from a towards b by t.
private fun mixColor(a: Color, b: Color, t: Float) =
    Color(a.red + (b.red - a.red) * t, a.green + (b.green - a.green) * t, a.blue + (b.blue - a.blue) * t)

internal class CanvasPalette(val paper: Color, val ink: Color) {
    // Luminance below one half counts as dark, which selects the larger blend fractions below.
    val dark = paper.luminance() < 0.5f
    // Each channel moves 62% of the way to ink, so a paper channel of 1.0 and an ink channel of
    // 0.0 give 0.38.
    val dim = mixColor(paper, ink, .62f)
    val nodeFill = mixColor(paper, ink, if (dark) .06f else .025f)
    val nodeBorder = mixColor(paper, ink, if (dark) .32f else .24f)
    val edge = mixColor(paper, ink, .55f)
    val grid = mixColor(paper, ink, if (dark) 0.17f else 0.14f)
}
