/*
 * Appends text to notes: to a given note (on its own line, through the core's append), or to
 * today's daily note, which the core creates when missing (capture).
 */
package br.com.ralvaza

object Notes {
    suspend fun append(vault: Vault, note: String, text: String) = appendLineToNote(vault, note, text)

    suspend fun appendToday(vault: Vault, text: String) = vault.capture(text)
}
