/*
 * Carries the outcome of one sync pass: a code, counts and lists, and an optional removal that
 * waits for confirmation, with ok and fine derived from the code.
 */
package br.com.ralvaza

/** Resultado de uma passada de sincronização. */
data class CloudSyncResult(
    val code: String,
    val incoming: Int = 0,
    val conflicts: List<String> = emptyList(),
    val deferred: Boolean = false,
    val removal: CloudRemoval? = null,      // pedido que espera confirmação explícita
    val detail: String = "",
    val waitingUnmetered: List<String> = emptyList(),  // o que ficou esperando rede não-medida
    val onDemand: List<String> = emptyList(),          // arquivos do pacote sob demanda
    val anomalies: List<CloudAnomaly> = emptyList(),   // anormalidades de saúde do cofre
) {
    /**
     * ok is stricter than fine, since a "deferred" pass is fine but not ok.
     */
    val ok get() = code == "ok"

    /** Passada que terminou sem erro, ainda que adiada ("deferred"). */
    val fine get() = code == "ok" || code == "deferred"
}
