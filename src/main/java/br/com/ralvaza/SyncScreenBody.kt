/*
 * Draws the sync screen as one scrolling column whose content depends on the GitInfo held in
 * infoState. While that value is null it shows a spinner. When there is no repository it offers
 * ways out: the library, connecting a repository, the cloud, or staying local. Otherwise it shows
 * the remote, branch, account, author and warnings, plus a sync button. The class keeps no state
 * of its own: every flag it reads or sets is a MutableState owned by the caller, so a change
 * recomposes whoever observes it. The conflict-copy list, busy spinner and notice sit outside the
 * branch choice and appear in every case.
 */
package br.com.ralvaza

import android.content.Context
import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Corpo da tela de sincronização. */
internal class SyncScreenBody(
    private val infoState: MutableState<GitInfo?>,
    private val onSpaces: () -> Unit,
    private val onCloud: () -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val vault: Vault,
    private val onAccounts: () -> Unit,
    private val conectar: MutableState<Boolean>,
    private val editaAutor: MutableState<Boolean>,
    private val ocupado: MutableState<Boolean>,
    private val aviso: MutableState<String>,
    private val recarga: MutableIntState,
    private val copias: MutableState<List<String>>,
    private val onOpenFile: (String) -> Unit,
) {
    /**
     * Being an operator invoke, the caller renders it as body(pad), where pad comes from the
     * enclosing layout and is applied before the extra 16dp of padding.
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // The GitInfo is read once into a local, so every branch below works from the same
        // snapshot, and replacing infoState.value triggers a recomposition.
        val info = infoState.value
        Column(
            Modifier.fillMaxSize().padding(pad).padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null value means the repository information is not loaded yet; the conflict copies
            // and the busy and notice lines below still render because they are outside this if
            // chain.
            if (info == null) {
                Box { CircularProgressIndicator() }
            } else if (!info.repo) {
                // sem repositório: a troca de local é a própria Biblioteca.
                Text("Git",
                    style = MaterialTheme.typography.titleMedium)
                Text(
                    stringResource(R.string.sync_exit_git_body),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(stringResource(R.string.sync_no_repo))
                Button(onSpaces, Modifier.fillMaxWidth()) { Text(stringResource(R.string.go_library)) }
                Text(stringResource(R.string.connect_hint),
                    style = MaterialTheme.typography.bodySmall)
                // This only raises the conectar flag; what opens in response is decided by the
                // code observing that state.
                OutlinedButton(
                    onClick = { conectar.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.connect_repo)) }
                HorizontalDivider()
                Text(stringResource(R.string.cloud_title),
                    style = MaterialTheme.typography.titleMedium)
                Text(
                    stringResource(R.string.sync_exit_cloud_body),
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(onCloud, Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.sync_exit_cloud_open))
                }
                HorizontalDivider()
                Text(stringResource(R.string.sync_exit_local),
                    style = MaterialTheme.typography.titleMedium)
                Text(
                    stringResource(R.string.sync_exit_local_body),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // An empty remote is shown as a dash rather than a blank line.
                Text(info.remote.ifEmpty { "—" }, style = MaterialTheme.typography.bodyMedium)
                Text(
                    stringResource(R.string.git_branch, info.branch),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The host is parsed from the remote URL and matched against saved accounts; a
                // null result selects the sync_no_account text below.
                val conta = Accounts.forHost(context, Accounts.hostOf(info.remote))
                // Em qual conta o clone será feito.
                Text(
                    text = conta?.let {
                        // The account's user name is shown, falling back to its host when the user
                        // is empty.
                        stringResource(
                            R.string.clone_with_account,
                            it.user.ifEmpty { it.host },
                        )
                    } ?: stringResource(R.string.sync_no_account),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The state starts as false and checkTokenLost runs in a coroutine, so the warning
                // can only appear after that check returns true. Keying on conta?.id reruns the
                // check when the matched account changes, including when it becomes null.
                val perdido = produceState(false, conta?.id) { checkTokenLost(context, conta) }
                if (perdido.value) {
                    Text(
                        stringResource(R.string.token_lost),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = if (info.authorName.isEmpty() && info.authorEmail.isEmpty()) {
                            stringResource(R.string.sync_author_none)
                        } else {
                            stringResource(
                                R.string.sync_author,
                                authorText(info.authorName, info.authorEmail)
                            )
                        },
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Like the connect button, this only sets a flag the caller reacts to.
                    TextButton(onClick = { editaAutor.value = true }) {
                        Text(stringResource(R.string.button_edit))
                    }
                }
                // pendências locais ainda não publicadas
                if (info.pending > 0) {
                    // The count is passed twice: once to pick the plural form and once as the
                    // format argument. For example, 3 pending items select the "other" form and
                    // fill in 3.
                    Text(
                        pluralStringResource(
                            R.plurals.git_pending, info.pending, info.pending,
                        )
                    )
                }
                if (info.lfs) {
                    Text(
                        stringResource(R.string.git_lfs_warning),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                if (info.submodules) {
                    Text(
                        stringResource(R.string.git_submodule_warning),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // The last sync's outcome as SyncLog keeps it, read again on each reload.
                val ultimo = remember(recarga.intValue) { SyncLog.read(context, vault.id) }
                val agora = System.currentTimeMillis()
                if (ultimo.errorCode.isNotEmpty()) {
                    Text(stringResource(R.string.sync_last_failed), color = MaterialTheme.colorScheme.error)
                } else if (ultimo.lastOk > 0) {
                    Text(stringResource(R.string.sync_last_ok) + " · " +
                        if (agora - ultimo.lastOk < DateUtils.MINUTE_IN_MILLIS) stringResource(R.string.sync_just_now)
                        else DateUtils.getRelativeTimeSpanString(ultimo.lastOk, agora, DateUtils.MINUTE_IN_MILLIS).toString())
                }
                // Both writes happen synchronously in the click handler, before the coroutine
                // starts. That way the button is disabled through enabled = !ocupado and the old
                // notice is cleared on the next frame. runSyncAndReport receives the same ocupado, aviso
                // and recarga states.
                Button(
                    onClick = {
                        ocupado.value = true; aviso.value = ""
                        scope.launch {
                            runSyncAndReport(context, vault, ocupado, aviso, recarga)
                        }
                    },
                    enabled = !ocupado.value, modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.button_sync)) }
                TextButton(onClick = onAccounts) { Text(stringResource(R.string.accounts_title)) }
            }
            // cópias de conflito ainda não conferidas: tocar marca como vista
            // e abre o arquivo.
            if (copias.value.isNotEmpty()) {
                // As with pending items, the list size both selects the plural form and fills the
                // number.
                Text(
                    pluralStringResource(
                        R.plurals.conflict_copies_open, copias.value.size,
                        copias.value.size,
                    ),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Each entry is a relative path, shown as a full-width clickable row with vertical
                // padding that enlarges the touch area.
                copias.value.forEach { rel ->
                    Text(
                        rel,
                        modifier = Modifier.fillMaxWidth().clickable {
                            // The file is marked as seen for this vault first, and only then is
                            // onOpenFile called with the same relative path.
                            SyncLog.seen(context, vault.id, rel)
                            onOpenFile(rel)
                        }.padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // These two lines render whatever branch ran above, so sync progress and its message
            // stay visible below the conflict list. An empty aviso string means there is no
            // notice.
            if (ocupado.value) CircularProgressIndicator()
            if (aviso.value.isNotEmpty()) Text(aviso.value)
        }
    }
}
