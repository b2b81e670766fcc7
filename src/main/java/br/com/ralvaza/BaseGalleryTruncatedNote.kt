/*
 * Wraps one BaseResult as the content of a lazy-grid item and passes it unchanged to TruncatedNote
 * each time the item composes; the scope is ignored.
 */
package br.com.ralvaza

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

// Mostra o resultado da base como nota truncada dentro da grade da galeria.
internal class BaseGalleryTruncatedNote(private val result: BaseResult) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        TruncatedNote(result)
    }
}
