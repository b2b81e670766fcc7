/*
 * On dispose, clears FLAG_SECURE only if this effect set it.
 */
package br.com.ralvaza

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/** Ao sair, remove FLAG_SECURE se foi ligado aqui e a preferência do usuário não o exige. */
class SecureWindowDisposer(
    private val ligou: Boolean,
    private val w: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // The secure-screen preference, read at dispose time, keeps the flag on; a null window is
        // skipped.
        if (ligou && !AppSettingsStore.current.secureScreen) w?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
