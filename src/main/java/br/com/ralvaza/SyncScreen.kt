/*
 * Shows a vault's sync state and lets the user connect a remote, sync, and edit the commit
 * author. SyncScreen holds the screen's state and draws it through SyncScreenBody. It loads
 * GitInfo and the surviving conflict copies in a LaunchedEffect keyed on a refresh counter. Each
 * action that changes the repository bumps that counter, which reloads both. The outcome of
 * connecting, syncing or editing the author goes into one shared result string, built by
 * syncSummary or syncError. authorText formats the signature for display, and AuthorDialog edits
 * it.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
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
 * Sync screen for a vault: its repository, account, author and pending changes, the sync button,
 * and the way out to the library or the cloud when there is no repository.
 *
 * The [ConnectDialog] and the [AuthorDialog] are placed below the Scaffold and only enter the
 * composition while their flag is on; SyncScreenBody raises those flags.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SyncScreen(
    vault: Vault,
    onBack: () -> Unit,
    onSpaces: () -> Unit,
    onAccounts: () -> Unit,
    onOpenFile: (String) -> Unit,
    onCloud: () -> Unit,
) {
    // Captured once so the callbacks below can resolve strings and plurals, and so SyncLog can use
    // it.
    val ctx = LocalContext.current
    // Null until the first load finishes; the body shows a spinner meanwhile.
    val info = remember { mutableStateOf<GitInfo?>(null) }
    // Only changes to this value matter: each increment restarts the LaunchedEffect keyed on it.
    val refresh = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf("") }
    val showAuthor = remember { mutableStateOf(false) }
    val showConnect = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val copies = remember { mutableStateOf<List<String>>(emptyList()) }
    // Runs on first composition and again whenever refresh changes; info is loaded before the
    // copies list.
    LaunchedEffect(refresh.intValue) {
        // Git info that can't be read counts as no repository, so the screen offers its ways out
        // instead of crashing.
        info.value = runCatching { vault.gitInfo() }.getOrElse { GitInfo(false, "", "", 0) }
        // Copies from the last pull that still exist in this vault.
        copies.value = SyncLog.read(ctx, vault.id).copies.filter { vault.file(it) != null }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.log_title)) },
                navigationIcon = { BackAction(onBack) },
                actions = {},
            )
        },
    ) { padding ->
        SyncScreenBody(
            info, onSpaces, onCloud, ctx, scope, vault, onAccounts,
            showConnect, showAuthor, busy, result, refresh, copies, onOpenFile,
        )(padding)
    }
    // Dialogs outside the Scaffold; each one only enters the composition while its flag is on.
    if (showConnect.value) {
        // This refreshes whether or not r.ok.
        ConnectDialog(
            vault = vault,
            onDismiss = { showConnect.value = false },
            onDone = { r ->
                showConnect.value = false
                result.value = syncSummary(ctx, r)
                refresh.intValue++
            },
        )
    }
    // If info is still null, the dialog appears only once info loads.
    val gi = info.value
    if (showAuthor.value && gi != null) {
        // The dialog receives the loaded signature as its starting values.
        AuthorDialog(
            name = gi.authorName,
            email = gi.authorEmail,
            onDismiss = { showAuthor.value = false },
            onOk = { nome, email ->
                showAuthor.value = false
                scope.launch {
                    // Runs in the composition's scope, so leaving the screen cancels it. The
                    // result is cleared first; a failure puts its message there, and the reload
                    // follows either way.
                    result.value = ""
                    setGitAuthorAndReload(vault, nome, email, result, refresh)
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
