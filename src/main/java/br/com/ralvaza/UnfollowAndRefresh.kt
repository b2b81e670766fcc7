/*
 * Unfollows a local space, forgets its sync log, shows the outcome in aviso, then triggers a
 * reload and the file-change callback.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun unfollowAndRefresh(
    context: Context,
    local: Space,
    onFilesChanged: () -> Unit,
    aviso: MutableState<String>,
    recarga: MutableIntState,
) {
    // The log is forgotten and the refresh runs whichever string comes back.
    val unfollow = cloudSafe({ "internal" }) { unfollowCode(context, local) }
    CloudSyncLog.forget(context, local.id)
    aviso.value = cloudLineText(context, CloudLines.of(unfollow)).orEmpty()
    recarga.intValue++
    onFilesChanged()
}
