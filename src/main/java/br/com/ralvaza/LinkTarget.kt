/*
 * Immutable record of six strings; as a data class, equality compares every field.
 */
package br.com.ralvaza

data class LinkTarget(
    val path: String,
    val name: String,
    val folder: String,
    val insert: String,
    val key: String,
    val pathKey: String
)
