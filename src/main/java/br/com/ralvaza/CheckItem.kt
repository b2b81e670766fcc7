/*
 * Immutable value pairing a text with a done flag, compared by value.
 */
package br.com.ralvaza

data class CheckItem(val text: String, val done: Boolean)
