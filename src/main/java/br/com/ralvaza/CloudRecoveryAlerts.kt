/*
 * Decides which recovery card the dashboard shows and whether to fire the phone notification. Both
 * decisions compare requestedAt against a stored per-request marker (dismissedFor, notifiedFor),
 * so acting on one request never affects a card for another. card is a pure function of the
 * current card and the latest CloudRecoveryInfo.
 */
package br.com.ralvaza

/**
 * How another device's recovery for this account reaches the dashboard card and an
 * optional phone notification.
 *
 * Cards are keyed by the moment the recovery was requested: a dismissal or a cancellation
 * applies to that one request only.
 */
object CloudRecoveryAlerts {

    fun card(current: CloudNotice.Recovery?, info: CloudRecoveryInfo?, dismissedFor: Long): CloudNotice.Recovery? {
        // No info: keep whatever card is shown.
        if (info == null) return current
        // ENTERED and BLOCKED always replace the card, even a dismissed one; NONE and unknown
        // events keep it unchanged.
        return when (info.event) {
            CloudRecoveryInfo.ENTERED -> CloudNotice.Recovery(
                RecoveryCardKind.Entered,
                info.requestedAt,
                info.executeAt,
                info.enteredAt,
                info.acknowledged,
            )
            // Example: dismissedFor 500, info.requestedAt 500. A current card for request 400 is
            // kept, while a card for 500 or no card yields null. A requestedAt of 0 never matches
            // a dismissal, so a fresh Pending card is built.
            CloudRecoveryInfo.PENDING -> {
                // A dismissed request is not shown again; a card for a different request stays.
                if (info.requestedAt > 0 && info.requestedAt == dismissedFor) {
                    if (current != null && current.requestedAt != info.requestedAt) current else null
                } else {
                    CloudNotice.Recovery(
                        RecoveryCardKind.Pending,
                        info.requestedAt,
                        info.executeAt,
                    )
                }
            }
            CloudRecoveryInfo.BLOCKED -> CloudNotice.Recovery(
                RecoveryCardKind.Blocked,
                info.requestedAt,
                info.executeAt,
                info.blockedAt,
            )
            CloudRecoveryInfo.CANCELLED -> {
                // The cancellation clears the card, unless the card shows a different request.
                if (current != null && current.requestedAt != info.requestedAt) current else null
            }
            else -> current
        }
    }

    /**
     * Whether to fire the one-shot phone notification: only for another device's request
     * that is not blocked, and only once per request, unless it was dismissed.
     */
    fun shouldNotify(p: RecoveryWatchRules.Pending?, notifiedFor: Long, dismissedFor: Long): Boolean =
        p != null && !p.thisDevice && !p.blocked && p.requestedAt > 0
            && p.requestedAt != notifiedFor && p.requestedAt != dismissedFor
}
