/*
 * Packages the scope, states, context, vault, name, callbacks and reload counter into a (String)
 * -> Unit that forwards everything to onNameConfirmed.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CloudFoldersLambda8(
    private val scope: CoroutineScope,
    private val stateA: MutableState<Boolean>,
    private val stateB: MutableState<Boolean>,
    private val context: Context,
    private val vault: Vault,
    private val name: String,
    private val onDone: () -> Unit,
    private val stateC: MutableState<String>,
    private val reload: MutableIntState,
) : (String) -> Unit {
    /**
     * The received p1 goes last, after the nine captured values in constructor order.
     */
    override fun invoke(p1: String) = onNameConfirmed(
        scope, stateA, stateB, context, vault,
        name, onDone, stateC, reload, p1,
    )
}
