/*
 * Wraps a fixed set of captured values as a one-argument string callback, so code that only
 * accepts a (String) -> Unit can still run onNameEntered with all of them.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CloudFoldersLambda19(
    private val space: CloudSpace,
    private val scope: CoroutineScope,
    private val stateA: MutableState<Boolean>,
    private val stateB: MutableState<CloudSpace?>,
    private val stateC: MutableState<String?>,
    private val stateD: MutableState<List<LocalFolder>>,
    private val context: Context,
    private val stateE: MutableState<Pair<String, String>?>,
    private val stateF: MutableState<CloudSyncState>,
    private val name: String,
    private val onDone: (String) -> Unit,
    private val reload: MutableIntState,
) : (String) -> Unit {
    /**
     * Passes the captured values in constructor order and the received p1 last; swapping two
     * same-typed state fields would still compile but feed the wrong parameters.
     */
    override fun invoke(p1: String) = onNameEntered(
        space, scope, stateA, stateB, stateC, stateD,
        context, stateE, stateF, name, onDone, reload, p1,
    )
}
