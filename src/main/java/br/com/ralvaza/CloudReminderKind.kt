/*
 * Names the two reminder kinds, each with its wire string.
 */
package br.com.ralvaza

/** Which secret a reminder concerns. */
enum class CloudReminderKind(val wire: String) {
    Phrase("phrase"),
    Recovery("recovery"),
}
