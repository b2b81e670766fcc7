package br.com.ralvaza

/**
 * Uma conta git: provedor, host, usuário e o autor dos commits.
 */
data class GitAccount(
    val id: String,
    val provider: GitProvider,
    val host: String,
    val user: String,
    val authorName: String = "",
    val authorEmail: String = "",
)
