package br.com.ralvaza

/**
 * The git author identity a commit is recorded under: login, name and e-mail.
 */
data class GitIdentity(val login: String, val name: String, val email: String)
