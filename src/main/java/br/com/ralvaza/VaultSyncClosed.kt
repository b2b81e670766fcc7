/*
 * Syncs a Space with its remote through a temporary native handle, leaving Vault.aberto untouched.
 * The remote URL read from that handle selects the credentials, and the commit and merge texts
 * come from string resources. Each result is recorded in SyncLog under the Space id.
 */
package br.com.ralvaza

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sincroniza um cofre SEM deixá-lo aberto como `Vault.aberto` — abre o handle
 *  direto na pasta do Space, sincroniza e fecha o handle no `finally`. */
internal suspend fun Vault.Companion.syncClosed(context: Context, space: Space): SyncResult =
    withContext(Dispatchers.IO) {
        ensureInit(context)
        val directory = Spaces.dir(context, space.id)
        val handle = Native.vaultOpen(directory.absolutePath)
        try {
            // A origin do cofre, lida do handle aberto aqui, dita qual credencial entregar ao git.
            val remote = GitInfo.parse(Native.gitInfo(handle)).remote
            val (user, token) = Accounts.credentialsFor(context, remote)
            parseSync(
                Native.gitSync(
                    handle,
                    user,
                    token,
                    context.getString(R.string.git_save_message),
                    context.getString(R.string.git_merge_message),
                    context.getString(R.string.git_side_label),
                    "",
                )
            ).also { SyncLog.record(context, space.id, it) }
        } finally {
            // This runs on both success and exception, so the handle is closed even when the
            // credential lookup or the sync throws.
            Native.vaultClose(handle)
        }
    }
