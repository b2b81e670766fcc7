/*
 * Writes property edits to a note's front matter through Vault.applyProps: the operations reach
 * the core in order, in one call. override asks for the edits to replace what the file holds for
 * those keys, which is the only way applyProps writes.
 */
package br.com.ralvaza

/** Aplica [ops] às propriedades da nota [rel]. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun Vault.editNoteProps(rel: String, ops: List<PropOp>, override: Boolean) =
    applyProps(rel, ops)
