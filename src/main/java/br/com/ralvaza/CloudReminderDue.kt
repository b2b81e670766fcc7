package br.com.ralvaza

/** One state check: which reminders are due right now, and when the phrase was changed
 *  elsewhere. */
data class CloudReminderDue(
    val code: String,
    val phraseDue: Boolean = false,
    val recoveryDue: Boolean = false,
    val hasRecovery: Boolean = false,
    val phraseChangedElsewhereAt: Long = 0,
)
