/*
 * Hands a task move within a bundle to the vault and suspends until it returns.
 */
package br.com.ralvaza

internal suspend fun TaskScreen7_1_3_1_1(vault: Vault, relBundle: String, col: Int, i: Int) {
    vault.moveTask(relBundle, i, col)
}
