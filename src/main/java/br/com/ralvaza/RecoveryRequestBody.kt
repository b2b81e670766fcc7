/*
 * The recovery request handler that RecoveryRequestHandler captures: it sends the typed recovery key,
 * keeps the service's answer in rec and is busy while that runs. An accepted request continues
 * with the held identity sign-in when there is one (onMsid), otherwise with the browser sign-in
 * (onOauth); a refused one stops at the answer in rec.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Pede a recuperação com a chave [text]. */
internal fun recoveryRequestBody(
    scope: CoroutineScope,
    rec: MutableState<CloudRecoveryState?>,
    ocupado: MutableState<Boolean>,
    ctx: Context,
    vault: Vault,
    text: String,
    onMsid: () -> Unit,
    onOauth: () -> Unit,
    msalRef: MutableState<MsalAuth?>,
) {
    if (ocupado.value) return
    ocupado.value = true
    val held = msalRef.value
    msalRef.value = null
    scope.launch {
        val step = runRecovery {
            cloudSafe({ RecoveryStep(CloudRecoveryState(CloudCode.INTERNAL, CloudAccountStatus.UNKNOWN), CloudErrors.of(CloudCode.INTERNAL)) }) {
                CloudRecoveryRequest(CloudRecoveryActions(AndroidCloudGateway(ctx)), text)()
            }
        }
        rec.value = step.state
        ocupado.value = false
        if (step.state.stage != RecoveryStage.NONE) {
            if (held != null) onMsid() else onOauth()
        } else {
            msalRef.value = held
        }
    }
}
