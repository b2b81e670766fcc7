/*
 * Counts the changes of a space that its remote doesn't have yet: uncommitted changes plus local
 * commits not pushed, read from the space's folder. A folder that is not a repository, or has no
 * remote, has nothing to lose to a sync, so it counts 0.
 */
package br.com.ralvaza

import android.content.Context

/** Alterações do espaço ainda não enviadas ao remoto. */
internal suspend fun Spaces.pendingCount(ctx: Context, id: String, current: Boolean): Int {
    // No espaço aberto, as gravações ainda na fila entram na conta.
    if (current) NoteWrites.awaitAll()
    val dir = dir(ctx, id)
    if (!dir.isDirectory) return 0
    val info = runCatching { GitInfo.parse(Native.gitInfoAt(dir.absolutePath)) }.getOrNull() ?: return 0
    if (!info.repo || info.remote.isEmpty()) return 0
    return info.pending + info.ahead
}
