/*
 * Packs everything buildBaseContent needs into one object that can be passed as a LazyListScope
 * content block, so list content travels as a plain function value.
 */
package br.com.ralvaza

import androidx.compose.foundation.lazy.LazyListScope

internal class BaseContentLambda (
	private val lanes: List<BaseLane>,
	private val result: BaseResult,
	private val onOpenNote: (String) -> Unit,
) : Function1<LazyListScope, Unit> {
	operator override fun
    /**
     * Arguments are forwarded in constructor order, with the receiving scope last.
     */
    invoke(scope: LazyListScope) = buildBaseContent(lanes,result,onOpenNote,scope)
}
