/*
 * The app lock: the device's own screen lock (PIN, pattern, password or biometrics) confirms the
 * user through KeyguardManager's credential screen. available says whether the device has a
 * secure lock at all. authenticate hands the credential intent to the caller's launcher, whose
 * result reports the outcome; without a credential screen it reports failure. session keeps, for
 * this process, whether the user has unlocked and when the app went to the background, and decides
 * from the lock setting and its delay whether the app is locked.
 */
package br.com.ralvaza

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent

/** Trava do app com a credencial do aparelho. */
object AppLock {

    /** Estado da trava nesta execução do app. */
    class Session {
        /** A tela de credencial está aberta. */
        var authenticating = false
            private set
        private var destravado = false
        /** elapsedRealtime de quando foi para o 2º plano; -1 se não foi. */
        private var saiuEm = -1L

        fun authStarted() { authenticating = true }

        fun authEnded(ok: Boolean) {
            authenticating = false
            if (ok) destravado = true
        }

        fun isLocked(appLock: Boolean): Boolean = appLock && !destravado

        /** Voltou ao 1º plano: passado o prazo [lockAfterSec] fora, tranca de novo. */
        fun cameBack(now: Long, appLock: Boolean, lockAfterSec: Int) {
            if (appLock && saiuEm >= 0 && now - saiuEm >= lockAfterSec * 1000L) destravado = false
            saiuEm = -1L
        }

        fun wentToBackground(now: Long) {
            // A própria tela de credencial tira o app do 1º plano; isso não conta.
            if (!authenticating) saiuEm = now
        }
    }

    val session = Session()

    /** O aparelho tem bloqueio de tela seguro. */
    fun available(ctx: Context): Boolean =
        ctx.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true

    /**
     * Pede a credencial do aparelho: [launch] abre a tela do sistema, cujo resultado chega ao
     * chamador; sem tela de credencial, [result] recebe false.
     */
    fun authenticate(activity: Activity, title: String, launch: (Intent) -> Unit, result: (Boolean) -> Unit) {
        @Suppress("DEPRECATION")
        val intent = activity.getSystemService(KeyguardManager::class.java)
            ?.createConfirmDeviceCredentialIntent(title, null)
        if (intent == null) result(false) else launch(intent)
    }
}
