/*
 * Shows the vault's tags in one of two modes, chosen by whether `tag` is empty: a tree of all tags
 * that can be expanded and collapsed, or a flat list of the notes that carry that tag. A launched
 * effect loads the data once per tag value into nullable state. Null means still loading, and an
 * empty list means nothing to show. The names of expanded nodes live in saveable state.
 * `TagSyntax.rows` turns the tree plus that set into visible rows, and `TagLine` draws each row
 * and sends taps either to toggling or to opening.
 */
package br.com.ralvaza

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale

/** Tela de tags. Sem `[tag]` exibe a árvore de tags; com `[tag]` lista
 *  as notas que a citam. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TagsScreen(
    vault: Vault,
    tag: String,
    onBack: () -> Unit,
    onPickTag: (String) -> Unit,
    onOpenNote: (String) -> Unit,
) {
    // Both loading states are keyed on `tag`, so moving to another tag resets them to null and
    // shows the loading screen instead of the previous tag's data.
    var arvore by remember(tag) { mutableStateOf<List<TagNode>?>(null) }
    var notas by remember(tag) { mutableStateOf<List<Pair<String, String>>?>(null) }
    // Holds the full names of expanded nodes. Keying on `tag` gives each screen its own set, and
    // `rememberSaveable` keeps the set across activity recreation.
    var abertas by rememberSaveable(tag) { mutableStateOf(emptyList<String>()) }

    // The effect restarts whenever `tag` changes, and only the state for the current mode is ever
    // filled.
    LaunchedEffect(tag) {
        if (tag.isNotEmpty()) {
            // `runCatching` turns any failure from the vault into an empty list, so a failed load
            // shows the empty state rather than throwing out of the effect.
            notas = runCatching { vault.tagNotes(tag) }.getOrDefault(emptyList())
        } else {
            arvore = runCatching { vault.tagTree() }.getOrDefault(emptyList())
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (tag.isEmpty()) stringResource(R.string.tags_title) else tag) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            painterResource(R.drawable.tb_arrow_left),
                            contentDescription = stringResource(R.string.action_back),
                        )
                    }
                },
            )
        },
    ) { pad ->
        val mod = Modifier.fillMaxSize().padding(pad)
        if (tag.isEmpty()) {
            val lista = arvore
            if (lista == null) {
                LoadingScreen()
            } else if (lista.isEmpty()) {
                EmptyState(R.drawable.tb_hash, stringResource(R.string.tags_empty), mod)
            } else {
                // Visible rows are recomputed on every recomposition from the loaded tree and a
                // set copy of the expanded names, which gives fast membership checks.
                val visiveis = TagSyntax.rows(lista, abertas.toSet())
                LazyColumn(mod) {
                    items(
                        visiveis,
                        key = { it.node.full.lowercase(Locale.ROOT) },
                    ) { row ->
                        TagLine(
                            row = row,
                            aberta = row.node.full in abertas,
                            onToggle = {
                                abertas = if (row.node.full in abertas) {
                                    // The toggle assigns a new list instead of changing the old
                                    // one, so the state setter triggers recomposition. For
                                    // example, ["a"] plus "a/b" gives ["a", "a/b"], and then
                                    // removing "a" leaves ["a/b"].
                                    abertas - row.node.full
                                } else {
                                    abertas + row.node.full
                                }
                            },
                            onOpen = { onPickTag(row.node.full) },
                        )
                        HorizontalDivider()
                    }
                }
            }
        } else {
            val lista = notas
            if (lista == null) {
                LoadingScreen()
            } else if (lista.isEmpty()) {
                EmptyState(R.drawable.tb_hash, stringResource(R.string.tag_notes_empty), mod)
            } else {
                LazyColumn(mod) {
                    // Each pair is a relative path and a title. The path serves as the item key
                    // and is also what `onOpenNote` receives.
                    items(lista, key = { it.first }) { (relPath, titulo) ->
                        ListItem(
                            headlineContent = {
                                Text(
                                    text = titulo,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    softWrap = false,
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onOpenNote(relPath) },
                        )
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/** Uma linha da árvore: indentação pela profundidade, seta quando a
 *  tag tem filhos (o chevron colapsa/expande; o restante abre a tag),
 *  o nome e a contagem de notas. */
@Composable
private fun TagLine(
    row: TagRow,
    aberta: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
) {
    // A tap anywhere on the row opens the tag, but the chevron's own button takes its clicks and
    // toggles instead. The start padding grows by 20dp per level: depth 0 gives 8dp and depth 2
    // gives 48dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onOpen)
            .padding(start = (8 + row.depth * 20).dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (row.node.children.isNotEmpty()) {
            IconButton(onClick = onToggle) {
                Icon(
                    painter = painterResource(R.drawable.tb_chevron_down),
                    contentDescription = stringResource(R.string.tag_expand),
                    modifier = Modifier.rotate(if (aberta) 0f else -90f),
                )
            }
        } else {
            // A leaf gets an empty 48dp box where the chevron would be, so its icon and name line
            // up with siblings that have children.
            Box(modifier = Modifier.size(48.dp))
        }
        Icon(
            painter = painterResource(R.drawable.tb_hash),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = row.node.name,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            text = row.node.notes.toString(),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
