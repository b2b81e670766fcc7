package br.com.ralvaza

/** Um TODO achado numa nota: caminho, linha, título e prazo. */
data class NoteTodo(val path: String, val line: Int, val title: String, val due: String)
