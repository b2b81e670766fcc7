/*
 * Cancels recovery through the recovery actions, returning the resulting recovery step.
 */
package br.com.ralvaza

private class CloudCancelRequest(private val recovery: CloudRecoveryActions) {
    suspend operator fun invoke(): RecoveryStep = recovery.cancel()
}
