/*
 * Cancels recovery through the recovery actions, returning the resulting recovery step.
 */
package br.com.ralvaza

internal class CloudCancelRequest(private val recovery: CloudRecoveryActions) {
    suspend operator fun invoke(): RecoveryStep = recovery.cancel()
}
