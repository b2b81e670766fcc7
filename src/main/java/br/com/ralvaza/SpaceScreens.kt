/*
 * Shows the list of spaces and lets the user switch to one, rename it, remove it, create an empty
 * one or clone one, with links out to QR scanning and accounts. The list is read from Spaces and
 * reloaded when the local refresh counter or the caller's gen changes. A background effect then
 * marks which spaces have a cloud folder linked to this account. Each dialog is driven by its own
 * state variable: a non-null space or a true flag shows it, and resetting that value closes it.
 * Removal first counts unsynced changes on the IO dispatcher. If the current space has pending
 * changes, it syncs through Cloud.syncNow before calling onRemove, and apiError turns any failure
 * into a message.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.Cloud
import com.composables.icons.lucide.EllipsisVertical
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Mensagem amigável por código de erro. */
internal fun apiError(ctx: Context, e: Throwable): String = when ((e as? RepoApiError)?.code) {
    "auth" -> ctx.getString(R.string.err_auth)
    "network" -> ctx.getString(R.string.err_network)
    else -> ctx.getString(R.string.err_sync_failed, e.message ?: "")
}

/** Lista dos espaços: trocar, renomear, remover, criar vazio ou clonar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpacesScreen(
    currentId: String,
    vault: Vault,
    gen: Int,
    onBack: () -> Unit,
    onSwitch: (String) -> Unit,
    onAccounts: () -> Unit,
    onScanQr: () -> Unit,
    onRemove: (String) -> Unit,
) {
    // The context is captured once per composition and reused by the Spaces and Cloud calls,
    // including those inside launched coroutines.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Local reload counter; rename bumps it because the rename changes nothing that gen or the
    // list key would notice.
    var refresh by remember { mutableIntStateOf(0) }
    // Spaces.all is read again only when refresh or gen changes; otherwise the remembered list is
    // reused across recompositions.
    val espacos = remember(refresh, gen) { Spaces.all(ctx) }

    // espaços cuja pasta na nuvem está ligada a esta conta
    var naNuvem by remember { mutableStateOf(emptySet<String>()) }
    // Keyed on the list, so every reload recomputes the cloud set and the whole set is replaced in
    // one assignment.
    LaunchedEffect(espacos) {
        naNuvem = espacos.filter { s ->
            runCatching {
                val st = Cloud.folderState(ctx, Spaces.dir(ctx, s.id))
                // Both conditions are needed: a folder linked to a different account gets no cloud
                // icon.
                st.linked && st.thisAccount
            }.getOrDefault(false)
        }.map { it.id }.toSet()
    }

    // Holds at most one space id, so opening one row's menu closes any other.
    var menuDe by remember { mutableStateOf<String?>(null) }
    // A non-null value opens the rename dialog for that space.
    var renomear by remember { mutableStateOf<Space?>(null) }
    // A non-null value opens the remove dialog; it is set only by pedirRemover, after perda is
    // known.
    var removendo by remember { mutableStateOf<Space?>(null) }
    var perda by remember { mutableIntStateOf(0) } // alterações não sincronizadas do espaço a remover

    // Counting runs on the IO dispatcher. removendo is assigned only after perda, so the dialog's
    // first frame already shows the right count and buttons. The third argument tells Spaces
    // whether this is the open space.
    val pedirRemover: (Space) -> Unit = { sp ->
        scope.launch {
            perda = withContext(Dispatchers.IO) { Spaces.pendingCount(ctx, sp.id, sp.id == currentId) }
            removendo = sp
        }
    }

    // Shows CloneDialog while true.
    var mostrarClone by remember { mutableStateOf(false) }
    // Shows the empty-space name dialog while true.
    var novoVazio by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.spaces_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Lucide.ChevronLeft, contentDescription = stringResource(R.string.back),
                            modifier = Modifier.size(22.dp))
                    }
                },
                actions = {},
            )
        },
        content = { padding ->
            LazyColumn(modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keying rows by id keeps each row's menu state attached to its space when the
                // list reloads or reorders.
                items(espacos, key = { it.id }) { s ->
                    val cur = s.id == currentId
                    // Tapping the current space does nothing; any other row calls onSwitch with
                    // its id.
                    Row(modifier = Modifier.fillMaxWidth()
                        .clickable { if (!cur) onSwitch(s.id) }
                        .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The current space is marked only by its larger title style.
                        Text(s.name, modifier = Modifier.weight(1f),
                            style = if (cur) MaterialTheme.typography.titleMedium
                            else MaterialTheme.typography.bodyLarge)
                        // naNuvem starts empty, so cloud icons appear only after the effect
                        // finishes.
                        if (s.id in naNuvem) {
                            Icon(Lucide.Cloud, contentDescription = null, modifier = Modifier.size(16.dp))
                        }
                        Box {
                            IconButton(onClick = { menuDe = s.id }) {
                                Icon(Lucide.EllipsisVertical, contentDescription = null,
                                    modifier = Modifier.size(18.dp))
                            }
                            // Every row has its own menu, but only the one whose id matches menuDe
                            // is expanded.
                            DropdownMenu(expanded = menuDe == s.id, onDismissRequest = { menuDe = null }) {
                                DropdownMenuItem(text = { Text(stringResource(R.string.rename)) }, onClick = {
                                    menuDe = null
                                    renomear = s
                                })
                                // Removal never calls onRemove directly; it always goes through
                                // the pending-count step first.
                                DropdownMenuItem(text = { Text(stringResource(R.string.remove)) }, onClick = {
                                    menuDe = null
                                    pedirRemover(s)
                                })
                            }
                        }
                    }
                }
                item {
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The plus icon is drawn at 64% opacity of onSurface; only the text next
                        // to it is clickable.
                        Icon(Lucide.Plus, contentDescription = null, modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.64f))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(stringResource(R.string.space_new_empty), style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.clickable { novoVazio = true }.padding(vertical = 8.dp))
                    }
                }
                item {
                    Text(stringResource(R.string.space_clone), style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.clickable { mostrarClone = true }.padding(vertical = 8.dp))
                }
                item {
                    Text(stringResource(R.string.scan_qr), style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.clickable(onClick = onScanQr).padding(vertical = 8.dp))
                }
                item {
                    Text(stringResource(R.string.accounts), style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.clickable(onClick = onAccounts).padding(vertical = 8.dp))
                }
            }
        },
    )

    // Closing the dialog and bumping refresh after the rename makes the list reload and show the
    // new name.
    renomear?.let { s ->
        TextDialog(stringResource(R.string.rename), s.name, { renomear = null }) { nome ->
            Spaces.rename(ctx, s.id, nome)
            renomear = null
            refresh++
        }
    }

    if (novoVazio) {
        // The dialog starts with an empty name. The new space's id goes straight to onSwitch, and
        // the list itself is not refreshed here.
        TextDialog(stringResource(R.string.space_new_empty), "", { novoVazio = false }) { nome ->
            val id = Spaces.add(ctx, nome).id
            novoVazio = false
            onSwitch(id)
        }
    }

    removendo?.let { s ->
        var sincronizando by remember(s.id) { mutableStateOf(false) }
        var falha by remember(s.id) { mutableStateOf("") }
        // espaço que assume se o atual for removido
        val outro = espacos.firstOrNull { it.id != s.id }
        // Calls onRemove before clearing removendo; the same lambda serves both the plain remove
        // and discard paths.
        val remover = {
            onRemove(s.id)
            removendo = null
        }
        AlertDialog(
            onDismissRequest = { if (!sincronizando) removendo = null },
            confirmButton = {
                TextButton(enabled = !sincronizando, onClick = {
                    if (perda > 0 && s.id == currentId) {
                        // sincroniza antes de remover para não perder alterações
                        sincronizando = true
                        falha = ""
                        // Only the current space with pending changes is synced first; for
                        // example, perda = 3 on a non-current space removes at once. On failure
                        // the dialog stays open with the error, and the user can retry or discard.
                        scope.launch {
                            val r = withContext(Dispatchers.IO) { runCatching { Cloud.syncNow(ctx, vault) } }
                            sincronizando = false
                            // Failures are mapped by apiError: "auth" and "network" codes get
                            // fixed messages, and anything else gets the generic sync message with
                            // the exception text.
                            r.onSuccess { remover() }.onFailure { falha = apiError(ctx, it) }
                        }
                    } else {
                        remover()
                    }
                }) { Text(stringResource(R.string.remove)) }
            },
            dismissButton = {
                Row {
                    // The discard button appears only when there is something to lose, and it
                    // removes the space without syncing.
                    if (perda > 0) {
                        TextButton(enabled = !sincronizando, onClick = remover) {
                            Text(stringResource(R.string.space_remove_discard))
                        }
                    }
                    TextButton(enabled = !sincronizando, onClick = { removendo = null }) {
                        Text(stringResource(R.string.cancel))
                    }
                }
            },
            title = { Text(stringResource(R.string.space_remove_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An empty remote selects the local-only wording, and any remote selects the
                    // git wording; both get the space name.
                    Text(stringResource(
                        if (s.remote.isEmpty()) R.string.space_remove_local else R.string.space_remove_git,
                        s.name,
                    ))
                    if (perda > 0) {
                        // perda is both the plural selector and the format argument, so 1 uses the
                        // singular form and 2 or more the plural.
                        Text(pluralStringResource(R.plurals.space_remove_pending, perda, perda),
                            color = MaterialTheme.colorScheme.error)
                    }
                    if (s.id == currentId && outro != null) {
                        Text(stringResource(R.string.space_remove_current, outro.name),
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // The spinner shows for as long as every button stays disabled.
                    if (sincronizando) {
                        CircularProgressIndicator()
                    }
                    // falha is cleared at the start of each sync attempt, so only the latest
                    // failure is shown.
                    if (falha.isNotEmpty()) {
                        Text(falha, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
        )
    }

    // The clone dialog opens with an empty URL, and a successful clone closes it and switches to
    // the new space.
    if (mostrarClone) {
        CloneDialog(
            initialUrl = "",
            onDismiss = { mostrarClone = false },
            onCloned = { sp ->
                mostrarClone = false
                onSwitch(sp.id)
            },
        )
    }
}
