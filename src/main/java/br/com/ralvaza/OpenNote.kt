package br.com.ralvaza

/** A note's text together with its meta string. */
data class OpenNote(val text: String, val meta: String)
