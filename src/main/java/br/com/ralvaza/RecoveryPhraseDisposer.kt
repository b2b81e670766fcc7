/*
 * Blanks both typed recovery phrase states when the Compose effect is disposed, so neither phrase
 * stays in state.
 */
package br.com.ralvaza

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Ao descartar, limpa as frases digitadas. */
class RecoveryPhraseDisposer(
    private val phraseState: MutableState<String>,
    private val phrase2State: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        phraseState.value = ""
        phrase2State.value = ""
    }
}
