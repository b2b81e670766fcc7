/*
 * Carries the reply code and resulting account state; ok requires code exactly "ok".
 */
package br.com.ralvaza

/**
 * The result of one account action.
 */
data class CloudStep(
    val code: String,
    val state: CloudAccountStatus,
    val retryAfter: Long = -1L,
    val detail: String = "",
    val trialEndsAt: Long = 0L,
) {
    val ok: Boolean get() = code == "ok"
}
