/*
 * Syncs the open vault at once, before its space is removed: the git repository if it has one,
 * then the cloud folder if it is linked to this account. A failed step throws RepoApiError with
 * the step's error code, so apiError can word it.
 */
package br.com.ralvaza

import android.content.Context

/** Sincroniza já o cofre [vault]: git e nuvem, o que houver. */
internal suspend fun Cloud.syncNow(ctx: Context, vault: Vault) {
    NoteWrites.awaitAll()
    NoteSessions.awaitAll()
    if (runCatching { vault.gitInfo().repo }.getOrDefault(false)) {
        val r = vault.gitSync(ctx)
        // Adiado não é falha.
        if (!r.ok && r.errorCode != "deferred") throw RepoApiError(r.errorCode, r.error)
    }
    val c = CloudAutoSync.run(ctx, vault, CloudAutoSync.request(ctx))
    if (c != null && !c.fine) throw RepoApiError(c.code, c.detail)
}
