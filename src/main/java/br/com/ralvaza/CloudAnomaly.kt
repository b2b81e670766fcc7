/*
 * Pairs a code and count, with notify, value and paths defaulting to false, zero and empty.
 */
package br.com.ralvaza

data class CloudAnomaly(
    val code: String,
    val count: Int,
    val notify: Boolean = false,
    val value: Long = 0L,
    val paths: List<String> = emptyList()
)
