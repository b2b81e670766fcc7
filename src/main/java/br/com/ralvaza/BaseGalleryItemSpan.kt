/*
 * Turns an item-based span function into an index-based one by looking up items[index] and calling
 * span with the same grid scope.
 */
package br.com.ralvaza

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class BaseGalleryItemSpan(private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan, private val items: List<Any?>) :
    (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
