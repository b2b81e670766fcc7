/*
 * Requests a recovery step from the recovery actions, passing k unchanged.
 */
package br.com.ralvaza

internal class CloudRecoveryRequest(private val recovery: CloudRecoveryActions, private val k: String) {
    suspend operator fun invoke(): RecoveryStep = recovery.request(k)
}
