/*
 * Holds a service status reply; ok and beta compare the code and phase strings against exact,
 * case-sensitive literals.
 */
package br.com.ralvaza

data class CloudServiceStatus(
    val code: String,
    val phase: String = "",
    val betaEndsAt: Long = 0L,
    val update: String = "",
    val minVersion: String = "",
    val recommendedVersion: String = "",
    val recommendedBy: Long = 0L,
    val trial: String = "",
    val subscribe: String = "",
) {
    val ok: Boolean get() = code == "ok"

    val beta: Boolean get() = phase == "beta"
}
