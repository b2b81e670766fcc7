/*
 * Immutable value with a required url and four optional text fields that default to empty.
 */
package br.com.ralvaza

data class CloneLink(val url: String, val name: String = "", val access: String = "", val author: String = "", val email: String = "")
