package br.com.ralvaza

/** A service listing of remote entries. */
data class CloudRemoteList(val code: String, val entries: List<CloudRemoteEntry> = emptyList())
