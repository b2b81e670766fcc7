/*
 * Builds an effect result whose dispose removes obs from donoDaTela's lifecycle, so the observer
 * stops getting events once the effect leaves composition.
 */
package br.com.ralvaza

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

fun removeObserverOnDispose(
    donoDaTela: LifecycleOwner,
    obs: LifecycleEventObserver
): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() = donoDaTela.lifecycle.removeObserver(obs)
    }
