package br.com.ralvaza

/** The mass-removal guard judgment for one key: [count] against [threshold], with a [sample]. */
data class CloudRemoval(
    val key: String,
    val count: Int,
    val threshold: Int,
    val sample: List<String>,
)
