/*
 * Renders one vault search result as a list row. The last path segment, split by DisplayName,
 * gives the title and an optional trailing tag, and the parent path gives the subtitle. Tapping
 * promotes the current query in recentes and then opens the entry through onOpenEntry.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Item de resultado da busca: uma entrada do cofre, aberta ao ser tocada. */
class SearchScreenEntryContent(
    private val items: List<NameEntry>,
    private val ctxBusca: Context,
    private val vault: Vault,
    private val consulta: MutableState<String>,
    private val onOpenEntry: (String, Boolean) -> Unit,
    private val recentes: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // For example, path notes/a gives the name a, and a path without a slash is used whole.
        val name = entry.path.substringAfterLast('/')
        val parts = DisplayName.of(name, entry.isDir)
        // Pasta onde a entrada está; vazia quando fica na raiz.
        val folder = entry.path.substringBeforeLast('/', "")
        // Root entries get no subtitle slot at all rather than an empty text.
        val supporting: (@Composable () -> Unit)? = if (folder.isEmpty()) null else { { Text(folder) } }
        val trailing: (@Composable () -> Unit)? = if (parts.tag.isNotEmpty()) { { Text(parts.tag) } } else null
        // recentes is not a remember key, but the lambda reads its value only at tap time, so it
        // always sees the current list.
        val onClick = remember(ctxBusca, vault, consulta, onOpenEntry, entry) {
            {
                // Guarda a consulta entre as recentes antes de abrir a entrada.
                recentes.value = listOf(consulta.value) + (recentes.value - consulta.value)
                onOpenEntry(entry.path, entry.isDir)
            }
        }
        ListItem(
            headlineContent = { Text(parts.name) },
            modifier = Modifier.clickable(onClick = onClick),
            supportingContent = supporting,
            leadingContent = {
                Icon(if (entry.isDir) Icons.Default.List else Icons.Default.Edit, contentDescription = name)
            },
            trailingContent = trailing,
        )
    }
}
