/*
 * Stops the gateway and resets the cloud state: only an ok result forgets the stored account, then
 * the activation state, account code, info, recovery state and esqueci flag are all cleared, and
 * recarga is bumped.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class CloudStopAndReset(
    private val ctx: Context,
    private val gateway: AndroidCloudGateway,
    private val st: MutableState<ActState>,
    private val code: MutableState<String?>,
    private val info: MutableState<CloudAccountInfo?>,
    private val rec: MutableState<CloudRecoveryState?>,
    private val esqueci: MutableState<Boolean>,
    private val recarga: MutableIntState
) {
    suspend operator fun invoke() {
        val s = cloudSafe({ "internal" }, { gateway.stop() })
        if (s == "ok") CloudNoticeStore.forgetAccount(ctx)
        // Reset to a fresh state that keeps only the device name and the stop result
        st.value = ActState(
            deviceName = st.value.deviceName,
            error = CloudErrors.of(s)
        )
        code.value = null
        info.value = null
        rec.value = null
        esqueci.value = false
        // Incrementing gives each reset a distinct recarga value, so 3 becomes 4.
        recarga.intValue = recarga.intValue + 1
    }
}
