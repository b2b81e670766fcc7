/*
 * Hands a task's checked state within a bundle to the vault.
 */
package br.com.ralvaza

internal suspend fun checkTaskItem(
    vault: Vault,
    relBundle: String,
    index: Int,
    marcado: Boolean,
    id: Int
) {
    vault.checkTask(relBundle, id, index, marcado)
}
