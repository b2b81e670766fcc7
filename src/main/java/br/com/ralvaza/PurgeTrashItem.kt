/*
 * Permanently deletes one trash item by handing its id to the vault's purgeTrash.
 */
package br.com.ralvaza

suspend fun purgeTrashItem(
    vault: Vault,
    item: TrashItem,
) {
    vault.purgeTrash(item.id)
}
