/*
 * Runs unlock on the current state value with p and returns the resulting state unstored.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState

internal class CloudUnlockRequest(
    private val flow: CloudActivation,
    private val p: String,
    private val st: MutableState<ActState>
) {
    suspend operator fun invoke(): ActState = flow.unlock(st.value, p)
}
