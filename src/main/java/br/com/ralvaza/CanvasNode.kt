/*
 * Immutable data for one node or group, with its bounding rectangle derived from position and
 * size.
 */
package br.com.ralvaza

import androidx.compose.ui.geometry.Rect

/** A node / group to draw. */
data class CanvasNode(
    val id: String,
    val type: String,
    val x: Float, val y: Float, val w: Float, val h: Float,
    val shape: String,
    val color: String,
    val border: String,
    val textAlign: String,
    val text: String,
    val url: String,
    val label: String,
    val collapsed: Boolean,
    val file: String,
    val fileKind: String,
    val excerpt: String,
) {
    /**
     * Built anew on each read: x=10, y=20, w=100, h=50 gives right 110 and bottom 70.
     */
    val rect get() = Rect(x, y, x + w, y + h)
}
