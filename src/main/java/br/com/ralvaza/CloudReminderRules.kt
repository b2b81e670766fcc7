/*
 * Picks which reminder is due, gates whether it may show, and maps reason codes to check results,
 * keeping no state.
 */
package br.com.ralvaza

/** Pure decisions of the reminder. */
object CloudReminderRules {
    /** Phrase before recovery; nothing unless the check succeeded. */
    fun next(due: CloudReminderDue): CloudReminderKind? = when {
        // A failed check yields null even when due flags are set.
        due.code != "ok" -> null
        // When both are due this returns Phrase, so Recovery comes only when the phrase is not
        // due.
        due.phraseDue -> CloudReminderKind.Phrase
        due.recoveryDue -> CloudReminderKind.Recovery
        else -> null
    }

    /** Never on the welcome screen, nor on a locked screen. */
    fun show(welcome: Boolean, locked: Boolean): Boolean = !welcome && !locked

    /** Maps a service reason code to a check result; unknown codes pass through as Failed. */
    fun outcome(code: String): SecretCheck = when (code) {
        "ok" -> SecretCheck.Right
        "wrong" -> SecretCheck.Wrong
        "no_copy" -> SecretCheck.NoCopy
        else -> SecretCheck.Failed(code)
    }
}
