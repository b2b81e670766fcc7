/*
 * Immutable snapshot of one cloud folder's link, ownership, last sync, conflicts and pending
 * removal.
 */
package br.com.ralvaza

data class CloudFolderState(
    val code: String,
    val linked: Boolean = false,
    val spaceId: String = "",
    val thisAccount: Boolean = false,
    val lastOkAt: Long = 0L,
    val lastCode: String = "",
    val conflicts: List<String> = emptyList(),
    val removal: CloudRemoval? = null,
)
