/*
 * Renders one earlier search query as a tappable list row: it reads the query text from items by
 * index and, when tapped, writes that text back into the shared consulta state so the search runs
 * with it again.
 */
package br.com.ralvaza

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Item da lista de consultas da busca: tocar nele repete a consulta. */
class SearchScreenItemContent(
    private val items: List<String>,
    private val consulta: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val termo = items[index]
        // The lambda is keyed on consulta and termo, so it survives recomposition and is rebuilt
        // only when the row shows another query.
        val onClick = remember(consulta, termo) { { consulta.value = termo } }
        ListItem(
            headlineContent = { Text(termo) },
            modifier = Modifier.clickable(onClick = onClick),
            leadingContent = { Icon(Icons.Default.Search, contentDescription = null) },
        )
    }
}
