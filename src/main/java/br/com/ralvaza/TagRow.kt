/*
 * Pairs a tag node with its nesting depth in a flattened list.
 */
package br.com.ralvaza

data class TagRow(val node: TagNode, val depth: Int)
