/*
 * Captures the screen's scope, states, context, vault, text and callbacks, so a handler built
 * during composition can run later with the values it had then.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Callback lambda of `CloudScreen` that forwards its captured values to the screen's handler.
 */
internal class RecoveryRequestHandler(
    private val scope: CoroutineScope,
    private val rec: MutableState<CloudRecoveryState?>,
    private val ocupado: MutableState<Boolean>,
    private val ctx: Context,
    private val vault: Vault,
    private val text: String,
    private val onMsid: () -> Unit,
    private val onOauth: () -> Unit,
    private val msalRef: MutableState<MsalAuth?>,
) : Function0<Unit> {
    /**
     * Every call passes the same captured objects; because the MutableState fields are shared, any
     * change made through them is seen by the screen.
     */
    override fun invoke(): Unit = recoveryRequestBody(scope, rec, ocupado, ctx, vault, text, onMsid, onOauth, msalRef)

}
