package br.com.ralvaza

/** The outcome of a restore: what was restored and what failed. */
data class CloudRestore(
    val code: String,
    val restored: List<String>,
    val failed: List<String>,
)
