package br.com.ralvaza

/** Marcador do quadro. */
data class BoardTag(val id: Int, val name: String, val color: String)
