/*
 * Holds a heading's level and text as an immutable value.
 */
package br.com.ralvaza

data class LinkHeading(val level: Int, val text: String)
