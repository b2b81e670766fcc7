/*
 * Loads a vault's link targets off the main thread and shows them as a tappable list.
 * rememberLinkTargets scans the vault root, builds targets relative to dir, orders them with the
 * recents list, and keeps the result in Compose state that reloads whenever session changes. It
 * then filters out the note at self. LinkSuggestions only renders the items it receives and
 * reports a tap through onPick, so a caller typically feeds it the list returned by the first
 * function.
 */
package br.com.ralvaza

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Alvos de link do [vault] vistos a partir de [dir], ordenados por recência,
 * recarregados a cada [session] e sem a própria nota [self].
 */
@Composable
fun rememberLinkTargets(
    vault: Vault,
    session: String,
    self: String,
    dir: String,
): List<LinkTarget> {
    // The context is read here during composition because a CompositionLocal cannot be read inside
    // the coroutine body of LaunchedEffect.
    val context = LocalContext.current
    // Keying remember on session discards the previous session's list at once, so stale targets
    // show as empty until the new load finishes.
    var todas by remember(session) { mutableStateOf(emptyList<LinkTarget>()) }
    // A new session value cancels any load still running and starts a fresh one.
    LaunchedEffect(session) {
        todas =
            withContext(Dispatchers.IO) {
                // Qualquer falha na leitura ou no ranking resulta em lista vazia.
                runCatching {
                    // This inner runCatching confines a failure in Recents to that call, so the
                    // vault scan still runs with an empty recents list.
                    val recents = runCatching { Recents.list(context, vault.id) }.getOrDefault(emptyList())
                    // The order is fixed: scan reads the files, targets turns them into targets
                    // relative to dir, and byRecency reorders them using recents.
                    LinkSuggest.byRecency(LinkSuggest.targets(LinkSuggest.scan(vault.root), dir), recents)
                }.getOrDefault(emptyList())
            }
    }
    // A nota de origem nunca se indica sozinha.
    return remember(todas, self) { todas.filter { it.path != self } }
}

/**
 * Lista de sugestões de destino para o link. Rolável. Tocar entrega o
 * [LinkTarget] escolhido a [onPick].
 */
@Composable
fun LinkSuggestions(
    items: List<LinkTarget>,
    onPick: (LinkTarget) -> Unit,
) {
    Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 2.dp) {
        // A altura acompanha o conteúdo até o teto de ~4 linhas e rola acima disso.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 152.dp)
                    .verticalScroll(rememberScrollState()),
        ) {
            // An empty list leaves the column with no children, so the surface takes no height
            // beyond its own.
            for (item in items) {
                // clickable comes before padding, so the whole row of at least 40dp, padding
                // included, is the touch target.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 40.dp)
                            .clickable(role = Role.Button) { onPick(item) }
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Nome curto e, ao lado, a pasta.
                    Text(
                        item.name,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // When folder is empty, no second text is added and the name is alone in the
                    // row.
                    if (item.folder.isNotEmpty()) {
                        // The weight gives the folder only the width left after the name, so a
                        // long path is cut with an ellipsis.
                        Text(
                            item.folder,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f).padding(start = 8.dp),
                        )
                    }
                }
            }
        }
    }
}
