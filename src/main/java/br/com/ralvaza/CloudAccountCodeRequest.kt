/*
 * Fetches the account code through the gateway, storing null when it is empty, and sets the info
 * error whenever the result code is not ok.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState

internal class CloudAccountCodeRequest(
    private val gateway: AndroidCloudGateway,
    private val code: MutableState<String?>,
    private val infoError: MutableState<ActError?>
) {
    suspend operator fun invoke() {
        val c = cloudSafe({ CloudAccountCode("internal", "") }, { gateway.accountCode() })
        code.value = c.accountCode.ifEmpty { null }
        if (c.code != "ok") infoError.value = CloudErrors.of(c.code)
    }
}
