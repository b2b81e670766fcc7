/*
 * Data class pairing a Space with a cloud space id and empty flag.
 */
package br.com.ralvaza

data class LocalFolder(
    val space: Space,
    val cloudSpaceId: String,
    val empty: Boolean
)
