/*
 * Carries one recovery-state reply; every field except code and state has a default, so a sparse
 * reply still builds.
 */
package br.com.ralvaza

/** The account's recovery state as reported by the service; [ok] when the code is "ok". */
data class CloudRecoveryState(
    val code: String,
    val state: CloudAccountStatus,
    val stage: RecoveryStage = RecoveryStage.NONE,
    val requestedAt: Long = 0,
    val executeAt: Long = 0,
    val blockedAt: Long = 0,
    val hasKey: Boolean = false,
    val retryAfter: Long = -1,
    val detail: String = "",
) {
    /**
     * The comparison is case-sensitive, so "OK" reads as not ok.
     */
    val ok get() = code == "ok"
}
