/*
 * Hands a task move within a bundle to the vault and suspends until it returns.
 */
package br.com.ralvaza

internal suspend fun moveTaskTo(vault: Vault, relBundle: String, col: Int, id: Int) {
    vault.moveTask(relBundle, id, col)
}
