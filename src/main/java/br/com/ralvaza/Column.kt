/*
 * One column (status) of a task board, as the core reads it from the board file: its id, name and
 * colour, and whether cards in it count as done.
 */
package br.com.ralvaza

/** Coluna do quadro; [done] marca a coluna que conclui os cartões. */
data class Column(val id: Int, val name: String, val color: String, val done: Boolean)
