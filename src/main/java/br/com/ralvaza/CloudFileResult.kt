/*
 * Pairs a cloud file operation's result code with a size that defaults to zero.
 */
package br.com.ralvaza

// Resultado de uma operação de arquivo na nuvem: um código ("ok" em
// caso de sucesso) e um tamanho.
data class CloudFileResult(
    val code: String,
    val size: Long = 0
) {
    /**
     * Only the exact, case-sensitive "ok" counts as success.
     */
    val ok get() = code == "ok"
}
