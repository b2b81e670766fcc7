/*
 * Installs one back handler whose choice is made from the values given at this composition.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Back action of the cloud screen: steps back inside a flow when possible, otherwise leaves the screen.
 *
 * @param emFluxo Whether a flow is in progress.
 * @param voltarEtapa The state to return to, if any.
 * @param st The current screen state.
 * @param onBack The callback invoked to leave the screen.
 */
@Composable
internal fun CloudScreenBackAction(emFluxo: Boolean, voltarEtapa: ActState?, st: MutableState<ActState>, onBack: () -> Unit) {
    // Stepping back needs emFluxo true and voltarEtapa non-null; with no flow, or no earlier
    // state, onBack runs instead.
    BackAction({ if (emFluxo && voltarEtapa != null) setActState(st, voltarEtapa) else onBack() })
}
