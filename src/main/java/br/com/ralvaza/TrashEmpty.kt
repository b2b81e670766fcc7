/*
 * Deletes everything in the trash for good, through the purgeAllTrash wrapper.
 */
package br.com.ralvaza

suspend fun Vault.trashEmpty() = purgeAllTrash(this)
