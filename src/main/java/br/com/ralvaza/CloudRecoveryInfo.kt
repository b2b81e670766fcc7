/*
 * Holds the latest recovery event string and its timestamps, with defaults that read as event NONE
 * at time zero.
 */
package br.com.ralvaza

/**
 * The account's latest recovery event and its timestamps.
 */
data class CloudRecoveryInfo(
    /** "none" | "pending" | "entered" | "blocked" | "cancelled" */
    val event: String = NONE,
    val present: Boolean = false,
    val thisDevice: Boolean = false,
    val blocked: Boolean = false,
    val requestedAt: Long = 0,
    val executeAt: Long = 0,
    val blockedAt: Long = 0,
    val enteredAt: Long = 0,
    val acknowledged: Boolean = false,
) {
    /**
     * Reads only the flags and ignores the event string.
     */
    val foreignPending: Boolean inline get() = present && !thisDevice && !blocked
    companion object {
        const val NONE = "none"
        const val PENDING = "pending"
        const val ENTERED = "entered"
        const val BLOCKED = "blocked"
        const val CANCELLED = "cancelled"
    }
}
