/*
 * Wraps a fixed set of captured values as a one-argument string callback, so code that only
 * accepts a (String) -> Unit can still run followCloudFolder with all of them.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FollowCloudFolderAction(
    private val space: CloudSpace,
    private val scope: CoroutineScope,
    private val ocupado: MutableState<Boolean>,
    private val seguir: MutableState<CloudSpace?>,
    private val escolha: MutableState<String?>,
    private val locais: MutableState<List<LocalFolder>>,
    private val context: Context,
    private val remocao: MutableState<Pair<String, String>?>,
    private val estado: MutableState<CloudSyncState>,
    private val currentSpaceId: String,
    private val onDone: (String) -> Unit,
    private val reload: MutableIntState,
) : (String) -> Unit {
    /**
     * Passes the captured values in constructor order and the received choice last; swapping two
     * same-typed state fields would still compile but feed the wrong parameters.
     */
    override fun invoke(choice: String) = followCloudFolder(
        space, scope, ocupado, seguir, escolha, locais,
        context, remocao, estado, currentSpaceId, onDone, reload, choice,
    )
}
