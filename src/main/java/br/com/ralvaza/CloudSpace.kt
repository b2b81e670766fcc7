/*
 * Describes one space, with its follow flag and deletion time.
 */
package br.com.ralvaza

data class CloudSpace(
    val id: String,
    val name: String,
    val followed: Boolean,
    val deletedAt: Long,
)
