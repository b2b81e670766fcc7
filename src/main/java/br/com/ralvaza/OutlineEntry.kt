package br.com.ralvaza

/**
 * One entry of a note's outline: its [level], its [text], and its [line].
 */
data class OutlineEntry(val level: Int, val text: String, val line: Int)
