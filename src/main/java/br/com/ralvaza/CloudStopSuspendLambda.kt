/*
 * Stops the cloud gateway and returns whatever its stop call returns.
 */
package br.com.ralvaza

private class CloudStopSuspendLambda(private val gateway: AndroidCloudGateway) {
    suspend operator fun invoke() = gateway.stop()
}
