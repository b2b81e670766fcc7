/*
 * Tree node for a tag path, carrying two counts and nested child tags.
 */
package br.com.ralvaza

data class TagNode(
    val name: String,
    val full: String,
    val notes: Int,
    val own: Int,
    val children: List<TagNode> = emptyList(),
)
