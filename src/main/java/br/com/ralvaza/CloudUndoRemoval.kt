/*
 * Carries the outcome of undoing a held mass removal: how many files came back, and which are
 * still pending or failed.
 */
package br.com.ralvaza

/** Resultado de desfazer uma remoção em massa retida. */
data class CloudUndoRemoval(
    val code: String,
    val restored: Int = 0,
    val pending: List<String> = emptyList(),
    val failed: List<String> = emptyList(),
) {
    val ok: Boolean get() = code == "ok"
}
