package br.com.ralvaza

/**
 * Um achado da busca: caminho relativo (chave da nota), número de linha e o texto da linha.
 */
data class Hit(val path: String, val line: Int, val text: String)
