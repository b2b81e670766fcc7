/*
 * Returns the current recovery state reported by the recovery actions.
 */
package br.com.ralvaza

internal class CloudRecoveryStatusRequest(private val recovery: CloudRecoveryActions) {
    suspend operator fun invoke(): CloudRecoveryState = recovery.status()
}
