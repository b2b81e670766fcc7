/*
 * Adds one lazy-list row per trash item. Each row shows the display name, the days left before
 * expiry and, when known, the folder the item came from. The caller passes agora once, so every
 * row counts its days from the same instant. The scope, vault, callbacks and shared states are not
 * used here and only pass through to TrashItemActions.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope

/** Uma linha por item da lixeira: nome, dias restantes e pasta de origem, com as ações no trailing. */
fun LazyListScope.trashItems(
    itens: List<TrashItem>,
    agora: Long,
    scope: CoroutineScope,
    context: Context,
    vault: Vault,
    onFilesChanged: () -> Unit,
    recarga: MutableIntState,
    apagarDe: MutableState<TrashItem?>,
) {
    // No key is given, so rows are tracked by their position in itens, not by the item's identity.
    items(itens) { item ->
        val parts = DisplayName.ofPath(item.path, item.dir)
        // An empty result means there is no folder to show, and the line at 107 then hides the
        // origin text.
        val s = TrashRules.folderOf(item.path)
        // Worked from deletedAt against the shared agora, so a zero or negative value is possible
        // and is handled below.
        val daysLeft = TrashRules.daysLeft(item.deletedAt, agora)
        ListItem(
            headlineContent = {
                DisplayName.NameText(
                    parts = parts,
                    status = null,
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
            supportingContent = {
                Column {
                    Text(
                        if (daysLeft <= 1) {
                            pluralStringResource(
                                R.plurals.trash_expires_days,
                                1,
                                1,
                            )
                        } else {
                            // Here the same number picks the plural form and fills the text, so
                            // daysLeft 5 shows with quantity 5.
                            pluralStringResource(
                                R.plurals.trash_expires_days,
                                daysLeft,
                                daysLeft,
                            )
                        },
                    )
                    if (s.isNotEmpty()) {
                        // The string gets a fixed 1 as its first format argument and the folder
                        // name as its second.
                        Text(
                            stringResource(
                                R.string.trashed_from_n_folder,
                                1,
                                s,
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            },
            trailingContent = {
                TrashItemActions(
                    scope,
                    context,
                    vault,
                    item,
                    onFilesChanged,
                    recarga,
                    apagarDe,
                )
            },
        )
    }
}
