/*
 * Empties the whole trash by calling the vault's purgeTrash with no id.
 */
package br.com.ralvaza

suspend fun purgeAllTrash(vault: Vault) {
    vault.purgeTrash()
}
