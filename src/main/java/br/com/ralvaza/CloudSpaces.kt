/*
 * Pairs a reply code with the list of spaces it returned.
 */
package br.com.ralvaza

data class CloudSpaces(val code: String, val spaces: List<CloudSpace>)
