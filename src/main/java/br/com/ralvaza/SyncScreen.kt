/*
 * Shows a vault's sync state and lets the user connect a remote, push or pull, and edit the commit
 * author. SyncScreen loads GitInfo and the surviving conflict copies in a LaunchedEffect keyed on
 * a refresh counter. Each action that changes the repository bumps that counter, which reloads
 * both. The outcome of connecting, syncing or editing the author goes into one shared result
 * string, built by syncSummary or syncError. authorText formats the signature for display, and
 * AuthorDialog edits it.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Sync screen for a vault: a remote card and an author card, plus the result of the last action.
 *
 * The [ConnectDialog] and the [AuthorDialog] are placed below the Scaffold and only enter the
 * composition while their `showX` flag is on.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SyncScreen(
    vault: Vault,
    onBack: () -> Unit,
    onSpaces: () -> Unit,
    onAccounts: () -> Unit,
    onPick: (String) -> Unit = {},
    onDone: () -> Unit = {},
) {
    // Captured once so the callbacks below can resolve strings and plurals, and so SyncLog and
    // PrefsStore can use it.
    val ctx = LocalContext.current
    // Null until the first load finishes, and stays null if gitInfo throws, because runCatching
    // turns the failure into null.
    var info by remember { mutableStateOf<GitInfo?>(null) }
    // Only changes to this value matter: each increment restarts the LaunchedEffect keyed on it.
    var refresh by remember { mutableIntStateOf(0) }
    // Shared by RemoteLink and SyncButtons; only SyncButtons sets it, through onBusy.
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf("") }
    var showAuthor by remember { mutableStateOf(false) }
    var showConnect by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    var copies by remember { mutableStateOf<List<String>>(emptyList()) }
    // Runs on first composition and again whenever refresh changes; info is loaded before the
    // copies list.
    LaunchedEffect(refresh) {
        // A failing gitInfo leaves info null instead of crashing, so the screen falls back to the
        // connect button and to author_none.
        info = runCatching { vault.gitInfo() }.getOrNull()
        // Copies from the last pull that still exist in this vault.
        copies = SyncLog.read(ctx, vault.id).copies.filter { vault.file(it) != null }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.log_title)) },
                navigationIcon = { LinkBackButton(onBack) },
                actions = {},
            )
        },
    ) { padding ->
        val hasRemote = info?.remoteUrl != null
        // Read on every recomposition of this content rather than remembered.
        val hasAccounts = PrefsStore(ctx).getAccounts().isNotEmpty()
        // Two cards: the remote (where it syncs to) and the author (how commits are signed).
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Also true while info is null, so the connect button shows before the first load
            // completes or after a failed load.
            if (!hasRemote) {
                // Without a remote there's nothing to sync: just the connect button.
                Button(
                    onClick = { showConnect = true },
                    enabled = hasAccounts,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.link_btn)) }
                // Explains why the connect button above is disabled.
                if (!hasAccounts) {
                    Text(
                        stringResource(R.string.err_no_account),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            } else {
                // Remote card: destination, pending changes and the push/pull actions.
                val remote = info!!.remoteUrl!!
                ElevatedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Reconnect opens the same ConnectDialog as the first connection.
                        RemoteLink(remote = remote, busy = busy, onReconnect = { showConnect = true })
                        // Single line: uncommitted changes (↺) and commits not yet pushed (↑); hidden
                        // when there are none.
                        if (info!!.changes > 0 || info!!.ahead > 0) {
                            Text(
                                buildString {
                                    // The count is passed twice: once to pick the plural form,
                                    // once as the format argument. Example: changes=3, ahead=0
                                    // gives just "↺ 3 " plus the plural text.
                                    if (info!!.changes > 0) append("↺ ${info!!.changes} ${ctx.resources.getQuantityString(R.plurals.changes, info!!.changes, info!!.changes)}")
                                    if (info!!.ahead > 0) {
                                        // The three-space gap is added only when the changes part
                                        // was written. With changes=0 and ahead=2, the line starts
                                        // directly with "↑ 2".
                                        if (isNotEmpty()) append("   ")
                                        append("↑ ${info!!.ahead} ${ctx.resources.getQuantityString(R.plurals.commits_to_push, info!!.ahead, info!!.ahead)}")
                                    }
                                },
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Push/pull only with a credential for the remote.
                        if (info!!.hasCredential) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                                // onSendError gets a string resource id. onResult reloads only
                                // when the sync succeeded, so a failure leaves the shown counts
                                // unchanged.
                                SyncButtons(
                                    remote = remote,
                                    busy = busy,
                                    onSendError = { st -> result = ctx.getString(st) },
                                    onBusy = { busy = it },
                                    onResult = {
                                        result = syncSummary(ctx, it)
                                        if (it.ok) refresh++
                                    },
                                )
                            }
                        }
                    }
                }
            }
            // Author card: the commit signature; tapping it opens the editor.
            Card(Modifier.fillMaxWidth().clickable { showAuthor = true }) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.tab_author), style = MaterialTheme.typography.titleMedium)
                    // Copying to a local val allows the null check to smart-cast the delegated
                    // state.
                    val i = info
                    Text(
                        if (i != null && authorText(i.authorName, i.authorEmail).isNotEmpty()) {
                            authorText(i.authorName, i.authorEmail)
                        } else {
                            stringResource(R.string.author_none)
                        },
                        color = padronLetter(),
                    )
                }
            }
            // Outcome of the last action.
            ResultText(result)
            // Copies the last pull left behind for the user to reconcile.
            for (copy in copies) {
                // One line per copy path, with the path filled into the conflict_copies format.
                Text(stringResource(R.string.conflict_copies, copy), Modifier.fillMaxWidth(), color = padronLetter())
            }
        }
    }
    // Dialogs outside the Scaffold; each one only enters the composition while its flag is on.
    if (showConnect) {
        // Unlike SyncButtons' onResult, this refreshes whether or not r.ok.
        ConnectDialog(
            vault = vault,
            onDismiss = { showConnect = false },
            onDone = { r ->
                showConnect = false
                result = syncSummary(ctx, r)
                refresh++
            },
        )
    }
    // If info is still null, tapping the author card sets showAuthor, but the dialog appears only
    // once info loads.
    val gi = info
    if (showAuthor && gi != null) {
        // The dialog receives the loaded signature as its starting values.
        AuthorDialog(
            name = gi.authorName,
            email = gi.authorEmail,
            onDismiss = { showAuthor = false },
            onOk = { nome, email ->
                showAuthor = false
                scope.launch {
                    // Runs in the composition's scope, so leaving the screen cancels it. The
                    // result is cleared and the reload triggered only after setAuthor returns.
                    vault.setAuthor(nome, email)
                    result = ""
                    refresh++
                }
            },
        )
    }
}

/**
 * Renders the commit signature as a single line: `name <email>`. With no email returns just the
 * name; with no name but an email, the bare `<email>`.
 */
internal fun authorText(name: String, email: String): String = when {
    // An empty email wins over everything: ("Ana", "") gives "Ana", and ("", "") gives "".
    email.isEmpty() -> name
    // Reached only with a non-empty email, e.g. ("", "a@b") gives "<a@b>".
    name.isEmpty() -> "<$email>"
    else -> "$name <$email>"
}

/** Dialog to edit the commit signature: the name and the email. */
@Composable
private fun AuthorDialog(name: String, email: String, onDismiss: () -> Unit, onOk: (String, String) -> Unit) {
    // Seeded from the arguments once and kept across configuration changes. A later change to name
    // while the dialog is open does not reset it.
    var nome by rememberSaveable { mutableStateOf(name) }
    var mail by rememberSaveable { mutableStateOf(email) }
    // Compares the raw text with the originals. A trailing space typed in the name counts as a
    // change even though the trimmed value saved is the same.
    val changed = nome != name || mail != email
    EditDialog(
        canSave = changed,
        onDismiss = onDismiss,
        confirm = {
            TextButton(onClick = { onOk(nome.trim(), mail.trim()) }, enabled = nome != name || mail != email) { Text(stringResource(R.string.action_save)) }
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The name is kept as typed; it's trimmed on save.
                OutlinedTextField(nome, { nome = it }, singleLine = true, label = { Text(stringResource(R.string.author_name)) }, modifier = Modifier.fillMaxWidth())
                // The email is trimmed on every keystroke, so leading and trailing spaces never
                // stay in the field.
                OutlinedTextField(mail, { mail = it.trim() }, singleLine = true, label = { Text(stringResource(R.string.author_email)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth())
            }
        },
        title = { Text(stringResource(R.string.tab_author)) },
    )
}

/** Text for how much the last pull received. */
fun syncReceivedText(ctx: Context, received: Int): String =
    if (received == 0) ctx.getString(R.string.sync_nothing_new)
    else ctx.resources.getQuantityString(R.plurals.sync_received, received, received)

/** Outcome of a push/pull as text: [syncError] for failures, a summary for success. */
fun syncSummary(ctx: Context, r: SyncResult): String {
    // Failures stop here; the success lines below are never mixed with an error.
    if (!r.ok) return syncError(ctx, r)
    // Example: received=2, copies=["a.md"], nothing skipped. That gives two items, the received
    // text and then the copies heading + "\n" + "a.md", joined with "\n".
    buildList {
        // Always the first line. When received is 0 it is the "nothing new" string instead of a
        // plural.
        add(syncReceivedText(ctx, r.received))
        // One item per line.
        if (r.copies.isNotEmpty()) add(ctx.resources.getQuantityString(R.plurals.sync_copies, r.copies.size, r.copies.size) + "\n" + r.copies.joinToString("\n"))
        // Same pattern as the copies: a plural heading with the count, then one path per line.
        if (r.skippedLarge.isNotEmpty()) add(ctx.resources.getQuantityString(R.plurals.sync_skipped_large, r.skippedLarge.size, r.skippedLarge.size) + "\n" + r.skippedLarge.joinToString("\n"))
        // Listed last, after the large files, with the same heading-plus-lines layout.
        if (r.skippedSecret.isNotEmpty()) add(ctx.resources.getQuantityString(R.plurals.sync_skipped_secret, r.skippedSecret.size, r.skippedSecret.size) + "\n" + r.skippedSecret.joinToString("\n"))
    }.let { return it.joinToString("\n") }
}

/**
 * Maps the known errorCode values to fixed messages. Any other code falls through to the generic
 * message, which has r.error filled in as its argument.
 */
fun syncError(ctx: Context, r: SyncResult): String = when (r.errorCode) {
    "no-remote" -> ctx.getString(R.string.err_no_remote)
    "rejected" -> ctx.getString(R.string.err_rejected)
    "auth" -> ctx.getString(R.string.err_auth)
    "not-empty" -> ctx.getString(R.string.err_not_empty)
    "network" -> ctx.getString(R.string.err_network)
    "certificate" -> ctx.getString(R.string.err_certificate)
    else -> ctx.getString(R.string.err_sync_failed, r.error)
}
