/*
 * Suspending wrapper that appends one line to the named target note.
 */
package br.com.ralvaza

suspend fun appendLineToNote(vault: Vault, alvo: String, linha: String) {
    vault.appendToNote(alvo, linha)
}
