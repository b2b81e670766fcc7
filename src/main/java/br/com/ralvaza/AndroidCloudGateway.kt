/*
 * Implements CloudGateway by forwarding each call to Cloud with the application context. Most
 * methods only pass their arguments along. Pairing is the one piece of shared state. pairClaim
 * stores a fresh CloudOp before the claim runs, so cancel(), possibly from another thread, can
 * hand that op to Cloud.cancel.
 */
package br.com.ralvaza

import android.content.Context

/** Gateway do assistente apoiado no [Cloud] real. */
class AndroidCloudGateway(context: Context) : CloudGateway {
    /**
     * Keeps the application context, so the gateway never holds on to an Activity.
     */
    private val ctx = context.applicationContext

    /**
     * Volatile, so that cancel() sees the op most recently written by pairClaim, even on another
     * thread.
     */
    @Volatile private var pairing: CloudOp? = null

    override suspend fun accountState() = Cloud.accountState(ctx)
    override suspend fun accountCode() = Cloud.accountCode(ctx)
    override suspend fun account() = Cloud.account(ctx)
    override suspend fun checkPhrase(phrase: String) = Cloud.checkPhrase(ctx, phrase)
    override suspend fun activate(code: String, phrase: String, deviceName: String) =
        Cloud.activate(ctx, code, phrase, deviceName)
    override suspend fun startTrial(deviceName: String) = Cloud.startTrial(ctx, deviceName, false)
    override suspend fun init(phrase: String, recoveryCode: String, termVersion: String) =
        Cloud.init(ctx, phrase, recoveryCode, termVersion)
    override suspend fun unlock(phrase: String, recoveryCode: String) =
        Cloud.unlock(ctx, phrase, recoveryCode)

    override suspend fun pairClaim(qr: String, deviceName: String): CloudStep =
        CloudOp().also { pairing = it }.let { Cloud.pairClaim(ctx, qr, deviceName, it) }

    override suspend fun stop(): String = Cloud.stop(ctx)
    override fun cancel() {
        // Does nothing if pairClaim was never called.
        pairing?.let(Cloud::cancel)
    }

    override suspend fun recoveryRequest(recoveryCode: String) =
        Cloud.recoveryRequest(ctx, recoveryCode)
    override suspend fun recoveryStatus() = Cloud.recoveryStatus(ctx)
    override suspend fun recoveryContinue() = Cloud.recoveryContinue(ctx)
    override suspend fun recoveryCancel() = Cloud.recoveryCancel(ctx)
    override suspend fun recoveryFinish(phrase: String, recoveryCode: String) =
        Cloud.recoveryFinish(ctx, phrase, recoveryCode)
}
