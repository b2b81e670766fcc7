package br.com.ralvaza

/** A template: its [key], display [name] and [description]. */
data class Template(val key: String, val name: String, val description: String)
