/*
 * Supplies the vault's tag tree, flattened by TagSyntax into a string list.
 */
package br.com.ralvaza

/** Lista achatada da árvore de tags do cofre. */
class NoteScreenTagTree(private val vault: Vault) {
    suspend operator fun invoke(): List<String> = TagSyntax.flatten(vault.tagTree())
}
