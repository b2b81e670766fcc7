/*
 * Draws one trash row, and adds one lazy-list row per trash item. Each row shows the display
 * name, the days left before expiry and, when known, the folder the item came from. The caller
 * passes agora once, so every row counts its days from the same instant. The scope, vault,
 * callbacks and shared states are not used here and only pass through to TrashItemActions.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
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
        TrashItemRow(
            item = item,
            now = agora,
            scope = scope,
            context = context,
            vault = vault,
            onFilesChanged = onFilesChanged,
            onRecarga = { recarga.intValue++ },
            apagarDe = apagarDe.value,
            onApagarDe = { apagarDe.value = it },
        )
    }
}

/**
 * One trash row. apagarDe is the item whose delete-forever dialog is open, if any; the row only
 * hands its own item to onApagarDe.
 */
@Composable
internal fun TrashItemRow(
    item: TrashItem,
    now: Long,
    scope: CoroutineScope,
    context: Context,
    vault: Vault,
    onFilesChanged: () -> Unit,
    onRecarga: () -> Unit,
    apagarDe: TrashItem?,
    onApagarDe: (TrashItem?) -> Unit,
) {
    val parts = DisplayName.ofPath(item.path, item.dir)
    // An empty result means there is no folder to show, and the origin text is then hidden.
    val s = TrashRules.folderOf(item.path)
    // Worked from deletedAt against the shared now, so a zero or negative value is possible and
    // is handled below.
    val daysLeft = TrashRules.daysLeft(item.deletedAt, now)
    ListItem(
        headlineContent = {
            // The name in one line, with the extension tag beside it when there is one.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    parts.name,
                    modifier = Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (parts.tag.isNotEmpty()) ExtTag(parts.tag, Modifier.padding(start = 6.dp))
            }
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
                onRecarga,
                onApagarDe,
            )
        },
    )
}
