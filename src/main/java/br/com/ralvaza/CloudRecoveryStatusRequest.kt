/*
 * Returns the current recovery state reported by the recovery actions.
 */
package br.com.ralvaza

private class CloudRecoveryStatusRequest(private val recovery: CloudRecoveryActions) {
    suspend operator fun invoke(): CloudRecoveryState = recovery.status()
}
