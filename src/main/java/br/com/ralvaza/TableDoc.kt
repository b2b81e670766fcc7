package br.com.ralvaza

/** Parsed table: columns plus rows. */
data class TableDoc(
    val columns: List<TableColumn>,
    val rows: List<TableRecord>,
    val newer: Boolean = false,
)
