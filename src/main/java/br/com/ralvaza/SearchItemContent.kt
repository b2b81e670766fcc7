/*
 * Renders one search-result entry in a lazy list: a header row for the note that owns path, then
 * highlighted snippets of its matching lines, then a control that reveals the hidden lines. The
 * caller owns three MutableState holders that the entry reads and writes. abertasDelegate lists
 * the expanded paths, consultaDelegate holds the query text, and recentesDelegate is handed on to
 * abreLinha. Clicking the header opens the first hit and clicking a snippet opens that hit, both
 * through abreLinha with onOpenHit. Content is a LazyItemScope extension, so it must be called
 * from inside a lazy list item.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class SearchItemContent(
    private val path: String,
    private val linhas: List<Hit>,
    private val abertasDelegate: androidx.compose.runtime.MutableState<List<String>>,
    private val ctxBusca: Context,
    private val vault: Vault,
    private val consultaDelegate: androidx.compose.runtime.MutableState<String>,
    private val onOpenHit: (String, String?) -> Unit,
    private val recentesDelegate: androidx.compose.runtime.MutableState<List<String>>
) {
    @Composable
    fun LazyItemScope.Content() {
        // owner supplies the folder, name and isPackage flag that the header row uses.
        val owner = NameSearch.owner(path)
        val pasta = owner.folder
        // Expansion is tracked per path: the entry counts as expanded once its path is in the
        // shared abertasDelegate list, which the more button below extends.
        val expandida = path in abertasDelegate.value
        // Collapsed entries show only their first three hits
        val mostrar = if (expandida) linhas else linhas.take(3)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            HorizontalDivider()
            // The remember keys mean the click lambda is rebuilt only when one of them changes,
            // not on every recomposition. The header opens linhas.first(), which throws on an
            // empty list, so each entry expects at least one hit.
            val onClickLinha = remember(
                ctxBusca,
                vault,
                consultaDelegate,
                onOpenHit,
                linhas
            ) {
                abre@{
                    abreLinha(
                        onOpenHit,
                        ctxBusca,
                        vault,
                        consultaDelegate,
                        recentesDelegate,
                        linhas.first()
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClickLinha)
                    .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon and the display name below both come from owner.name and
                // owner.isPackage.
                Icon(
                    painter = painterResource(entryIcon(owner.name, owner.isPackage)),
                    contentDescription = null,
                    modifier = Modifier.padding(end = 12.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                val due = DisplayName.of(owner.name, owner.isPackage)
                // A weight with fill = false lets the name shrink and ellipsize while leaving room
                // for the folder label after it.
                Text(
                    text = due.name,
                    modifier = Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.titleSmall,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
                // No folder label is drawn when the folder string is empty.
                if (pasta.isNotEmpty()) {
                    Text(
                        text = pasta,
                        modifier = Modifier.padding(start = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
            for (hit in mostrar) {
                // Each hit's text is cut to a snippet around the current query, and the query is
                // then highlighted inside that snippet. Both steps read consultaDelegate on every
                // recomposition.
                val trecho = NameSearch.snippet(hit.text, consultaDelegate.value)
                val texto = highlighted(trecho, consultaDelegate.value)
                // The lambda is keyed on the individual hit, so each snippet row keeps a click
                // handler that opens exactly that hit.
                val onClickHit = remember(
                    ctxBusca,
                    vault,
                    consultaDelegate,
                    onOpenHit,
                    hit
                ) {
                    abre@{
                        abreLinha(
                            onOpenHit,
                            ctxBusca,
                            vault,
                            consultaDelegate,
                            recentesDelegate,
                            hit
                        )
                    }
                }
                // The 52.dp start padding indents snippets further than the header row's 16.dp.
                Text(
                    text = texto,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onClickHit)
                        .padding(start = 52.dp, top = 4.dp, end = 16.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 2
                )
            }
            // For example, five hits while collapsed show three snippets and a button that passes
            // 5 - 3 = 2 to search_more. With three or fewer hits, or once the entry is expanded,
            // only a spacer closes it.
            if (linhas.size > 3 && !expandida) {
                val onMore = remember(
                    abertasDelegate,
                    path
                ) {
                    abre@{
                        // Assigning a new list instead of mutating the old one gives the state an
                        // unequal value, so readers recompose. The path is never already present
                        // here because the button only appears while the entry is collapsed.
                        abertasDelegate.value = abertasDelegate.value + path
                    }
                }
                TextButton(onClick = onMore, modifier = Modifier.padding(start = 40.dp)) {
                    Text(
                        text = stringResource(
                            R.string.search_more,
                            maxOf(0, linhas.size - 3)
                        )
                    )
                }
            } else {
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}
