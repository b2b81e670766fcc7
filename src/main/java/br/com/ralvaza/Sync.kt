/*
 * Connects an open vault to a remote repository for the connect dialog. Credentials typed for a
 * host that has no stored account are checked with the provider and stored as its account first,
 * so this and every later sync find them; a failed connect removes the account it stored. The
 * reply carries the worded error in error, which the dialog shows; an empty error means connected.
 */
package br.com.ralvaza

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException

/** Ligação do cofre a um repositório git. */
object Sync {
    suspend fun connect(
        ctx: Context, vault: Vault, url: String, host: String, user: String, token: String,
    ): SyncResult {
        val nova = if (token.isNotEmpty() && Accounts.forHost(ctx, host) == null) {
            try {
                checkedAccount(ctx, GitLinks.providerOf(host), host, token, user)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                return SyncResult(false, "failed", apiError(ctx, e), false, 0, false, emptyList())
            }
        } else null
        val r = vault.gitConnect(ctx, url)
        // An account this connect made goes again when it fails, so the next try asks for the token.
        if (!r.ok) nova?.let { Accounts.remove(ctx, it.id) }
        return if (r.ok) r else r.copy(error = syncError(ctx, r))
    }
}
