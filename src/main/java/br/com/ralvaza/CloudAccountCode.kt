/*
 * Immutable pair of two strings, code and accountCode, compared by value.
 */
package br.com.ralvaza

data class CloudAccountCode(val code: String, val accountCode: String)
