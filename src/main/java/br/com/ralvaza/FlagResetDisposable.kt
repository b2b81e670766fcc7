/*
 * Clears the shared on-screen flag on disposal, so removeTaskWhenWritten then skips calling
 * onBack.
 */
package br.com.ralvaza

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

/**
 * "Saída" do efeito de tela. Marca que a tela não está mais aberta.
 */
class FlagResetDisposable(private val naTela: AtomicBoolean) : DisposableEffectResult {
    override fun dispose() = naTela.set(false)
}
