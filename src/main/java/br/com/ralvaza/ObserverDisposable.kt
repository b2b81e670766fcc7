/*
 * Removes the lifecycle observer when the effect is disposed, then runs the save action.
 */
package br.com.ralvaza

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * "Saída" do efeito de ciclo de vida. Remove o observador de ciclo de vida e chama a gravação atual na
 * saída da tela.
 */
class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val gravaAtual: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Reading value at dispose time runs the newest save lambda, not the one captured at
        // creation.
        gravaAtual.value.invoke()
    }
}
