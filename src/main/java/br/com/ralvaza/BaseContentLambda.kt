/*
 * Packs everything buildBaseContent needs into one object that can be passed as a LazyListScope
 * content block, so list content travels as a plain function value.
 */
package br.com.ralvaza

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListScope

internal class BaseContentLambda (
    
	
	private val lanes: List<BaseLane>,
	private val result: BaseResult,
	private val pinned: List<String>,
	private val title: String,
	private val scrollState: ScrollState,
	private val notes: List<BaseRow>,
	private val onOpenNote: (String) -> Unit,
	private val onMove: (String) -> Unit,
	private val label: String,
) : Function1<LazyListScope, Unit> {
	operator override fun
    /**
     * Arguments are forwarded in constructor order, with the receiving scope last.
     */
    invoke(scope: LazyListScope) = buildBaseContent(lanes,result,pinned,title,scrollState,notes,onOpenNote,onMove,label,scope)
}
