/*
 * Chooses the Int column for a new task: with columns [3, 5], chosen 7 gives 3, and an empty list
 * gives 0.
 */
package br.com.ralvaza

object NewTaskColumn {
    // The chosen column if it is still present, else the first column, else 0.
    fun pick(columns: List<Int>, chosen: Int?): Int =
        chosen?.takeIf { it in columns } ?: columns.firstOrNull() ?: 0
}
