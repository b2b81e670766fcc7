/*
 * A failed call to a git host: code is the kind ("auth", "network", "failed", or a sync error
 * code) that apiError turns into a message, and the exception message carries the detail.
 */
package br.com.ralvaza

/** Erro da API do provedor git, com o tipo em [code]. */
class RepoApiError(val code: String, detail: String) : Exception(detail)
