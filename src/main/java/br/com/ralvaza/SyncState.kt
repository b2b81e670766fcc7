package br.com.ralvaza

/** Last known sync status of a vault. */
data class SyncState(
    val lastOk: Long,
    val errorCode: String,
    val copies: List<String>,
)
