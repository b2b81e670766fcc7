/*
 * Holds the notice payloads as data classes, so notices compare and copy by value.
 */
package br.com.ralvaza

// إشعارات السحابة: استعادة، إصدار، صحة الفضاء، أخبار، نهاية التجربة.
sealed interface CloudNotice {
    /**
     * The at field defaults to 0L and acknowledged defaults to false, so a new Recovery needs only
     * kind, requestedAt and executeAt.
     */
    data class Recovery(
        val kind: RecoveryCardKind,
        val requestedAt: Long,
        val executeAt: Long,
        val at: Long = 0L,
        val acknowledged: Boolean = false,
    ) : CloudNotice
    data class Version(
        val required: Boolean,
        val version: String,
        val by: Long,
        val mark: String,
    ) : CloudNotice
    /**
     * The items list holds the CloudAnomaly entries for the single space named by spaceId.
     */
    data class Health(val spaceId: String, val items: List<CloudAnomaly>, val at: Long) : CloudNotice
    data class News(val beta: Boolean) : CloudNotice
    data class BetaEnd(val stage: Int, val trialEndsAt: Long) : CloudNotice
}
