/*
 * The text layouts of one canvas, measured once (measureTexts) and replayed while drawing: card
 * and file texts by node id, group labels by group id, edge labels by edge id.
 */
package br.com.ralvaza

import androidx.compose.ui.text.TextLayoutResult

data class CanvasTexts(
    val nodes: Map<String, TextLayoutResult>,
    val groups: Map<String, TextLayoutResult>,
    val edges: Map<String, TextLayoutResult>,
)
