package br.com.ralvaza

import androidx.compose.ui.geometry.Offset

/**
 * One edge between two nodes.
 */
data class CanvasEdge(
    val id: String, val points: List<Offset>, val curve: Boolean,
    val fromEnd: String, val toEnd: String, val fromAngle: Float, val toAngle: Float,
    val arrow: String, val path: String, val label: String, val color: String,
)
