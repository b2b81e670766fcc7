/*
 * Names one space by id; remote defaults to an empty string.
 */
package br.com.ralvaza

data class Space(val id: String, val name: String, val remote: String = "")
