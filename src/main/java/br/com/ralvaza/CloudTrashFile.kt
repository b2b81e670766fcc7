package br.com.ralvaza

/** Um arquivo morto recuperável de um cofre. */
data class CloudTrashFile(
    val path: String,
    val commit: String,
    val whenAt: Long,
    val device: String,
    val size: Long,
    val pointer: Boolean,
)
