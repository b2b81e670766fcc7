/*
 * Cleanup object for a Compose disposable effect: it cancels the gateway only while pairing is
 * underway, then blanks the typed phrases, the recovery key and the error in the shared state and
 * clears the kit code.
 */
package br.com.ralvaza

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class CloudDisposeEffect(
    private val gateway: AndroidCloudGateway,
    private val stDelegate: MutableState<ActState>,
    private val kitCodeDelegate: MutableState<String>,
) : DisposableEffectResult {
    /**
     * Delegation writes through to the caller's MutableState, so the cleared values reach every
     * reader of that state.
     */
    private var st by stDelegate
    private var kitCode by kitCodeDelegate

    override fun dispose() {
        // Tear the pairing transport down on leaving the surface.
        if (st.stage == ActStage.Pairing) gateway.cancel()
        // Clear the text fields of the state when the surface goes away.
        st = st.copy(
            phrase = "", phrase2 = "", recoveryKey = "", error = null,
        )
        kitCode = ""
    }
}
