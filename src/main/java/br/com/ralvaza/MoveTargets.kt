/*
 * Drops every occurrence of current and keeps the remaining columns in their order.
 */
package br.com.ralvaza

/** Colunas válidas como destino de movimento: todas, menos a de origem, na ordem. */
object MoveTargets {
    fun of(columns: List<Int>, current: Int): List<Int> = columns.filter { it != current }
}
