/*
 * A single suspend call that adds the free text, bracket-wrapped, to the vault.
 */
package br.com.ralvaza

/** Captura um link livre como [[x]]. */
class ShareFreeBlock(private val vault: Vault, private val livre: String) {
    suspend fun execute() {
        vault.capture("[[$livre]]")
    }
}
