package br.com.ralvaza

/** One entry of the remote folder listing. */
data class CloudRemoteEntry(val name: String, val dir: Boolean, val size: Long)
