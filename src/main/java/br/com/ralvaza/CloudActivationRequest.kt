/*
 * Runs activation on the current state value with c and p, returning the new state without storing
 * it.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState

internal class CloudActivationRequest(
    private val flow: CloudActivation,
    private val c: String,
    private val p: String,
    private val st: MutableState<ActState>
) {
    suspend operator fun invoke(): ActState = flow.activate(st.value, c, p)
}
