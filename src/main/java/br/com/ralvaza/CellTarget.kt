package br.com.ralvaza

/**
 * A célula atualmente aberta para edição.
 */
data class CellTarget(val row: BaseRow, val column: BaseColumn, val raw: String)
