/*
 * Hands a task's checked state within a bundle to the vault.
 */
package br.com.ralvaza

internal suspend fun TaskScreen7_1_5_1_1_1_1(
    vault: Vault,
    relBundle: String,
    index: Int,
    marcado: Boolean,
    i: Int
) {
    vault.checkTask(relBundle, i, index, marcado)
}
