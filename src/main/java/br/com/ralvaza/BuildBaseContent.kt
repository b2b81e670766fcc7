/*
 * The content of a base shown as a board: one BaseLaneItem per lane, side by side in a lazy row,
 * keyed by the lane's group value.
 */
package br.com.ralvaza

import androidx.compose.foundation.lazy.LazyListScope

internal fun buildBaseContent(
    lanes: List<BaseLane>,
    result: BaseResult,
    onOpenNote: (String) -> Unit,
    scope: LazyListScope,
) {
    val raia = BaseLaneItem(lanes, result, onOpenNote)
    scope.items(
        count = lanes.size,
        key = LaneKeyAdapter({ lane: BaseLane -> "raia:" + lane.value }, lanes),
        contentType = LaneContentTypeAdapter(LaneNullType, lanes),
    ) { i -> raia(this, i) }
}
