/*
 * One repository listed by a git host's REST API: its owner/name path, the HTTPS clone URL, the
 * description, whether it is private and when it was last updated.
 */
package br.com.ralvaza

/** Um repositório da conta no provedor. */
data class RemoteRepo(
    val path: String,
    val cloneUrl: String,
    val description: String,
    val isPrivate: Boolean,
    val updatedAt: String,
) {
    /** Nome completo, "dono/repositório". */
    val name: String get() = path
    val private: Boolean get() = isPrivate
}
