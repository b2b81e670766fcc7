/*
 * Holds one table row by id; each cell maps a column to a raw value and its display text, and
 * missing cells read as empty text or false.
 */
package br.com.ralvaza

data class TableRecord(val id: String, val cells: Map<String, Pair<Any?, String>>) {
    fun text(col: String): String = cells[col]?.second ?: ""
    fun bool(col: String): Boolean = cells[col]?.first == true

    fun editText(col: String): String = when (val r = cells[col]?.first) {
        null -> ""
        is String -> r
        is Number -> { val d = r.toDouble(); if (d % 1.0 == 0.0) d.toLong().toString() else d.toString() }
        else -> text(col)
    }
}
