/*
 * Deletes one trash item for good, through the purgeTrashItem wrapper.
 */
package br.com.ralvaza

suspend fun Vault.trashPermanentlyDelete(item: TrashItem) = purgeTrashItem(this, item)
