package br.com.ralvaza

/** New text plus the (possibly empty) selection to restore; [end] defaults to [start]. */
data class TextEdit(val text: String, val start: Int, val end: Int = start)
