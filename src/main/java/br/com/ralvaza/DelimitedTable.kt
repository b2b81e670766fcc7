package br.com.ralvaza

/**
 * Uma tabela lida de um arquivo delimitado: [columns] são as colunas, [rows] as linhas e
 * [truncated] diz se a tabela foi cortada.
 */
data class DelimitedTable(
    val columns: List<String>,
    val rows: List<List<String>>,
    val truncated: Boolean,
)
