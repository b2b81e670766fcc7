/*
 * Defines every account call the app makes against the cloud service, so callers do not depend on
 * the transport; all calls suspend except cancel, which is synchronous.
 */
package br.com.ralvaza

/** Abstração de transporte da conta. */
interface CloudGateway {
    suspend fun accountState(): CloudAccountState
    suspend fun accountCode(): CloudAccountCode
    suspend fun checkPhrase(phrase: String): CloudPhraseStrength
    suspend fun init(phrase: String, recoveryCode: String, termVersion: String): CloudStep
    suspend fun activate(code: String, phrase: String, deviceName: String): CloudStep
    suspend fun startTrial(deviceName: String): CloudStep
    suspend fun unlock(phrase: String, recoveryCode: String): CloudStep
    /**
     * Request, status, continue and cancel all return a CloudRecoveryState; finishing recovery
     * returns a CloudStep like the other setup calls.
     */
    suspend fun recoveryRequest(recoveryCode: String): CloudRecoveryState
    suspend fun recoveryStatus(): CloudRecoveryState
    suspend fun recoveryContinue(): CloudRecoveryState
    suspend fun recoveryCancel(): CloudRecoveryState
    suspend fun recoveryFinish(phrase: String, recoveryCode: String): CloudStep
    suspend fun pairClaim(qr: String, deviceName: String): CloudStep
    suspend fun account(): CloudAccountInfo
    suspend fun stop(): String
    fun cancel()
}
