package br.com.ralvaza

/** Consulta de seção num link aberto `[[doc#query`: o documento (vazio = a própria nota) e o texto após o último `#`. */
data class SectionQuery(val doc: String, val query: String)
