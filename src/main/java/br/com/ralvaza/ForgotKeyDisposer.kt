/*
 * Empties the typed key when its Compose effect is disposed, so the text is not kept.
 */
package br.com.ralvaza

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Ao sair, limpa a chave digitada. */
class ForgotKeyDisposer(
    private val keyState: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        keyState.value = ""
    }
}
