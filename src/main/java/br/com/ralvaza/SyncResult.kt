package br.com.ralvaza

/**
 * Resultado estruturado do ciclo de sync, pra UI/notificação formatar.
 */
data class SyncResult(
    val ok: Boolean,
    /** "" em sucesso; código do erro na falha. */
    val errorCode: String,
    /** Detalhe do erro em falha ("" se não houve). */
    val error: String,
    /** Commit gravado. */
    val committed: Boolean,
    /** Commits recebidos. */
    val received: Int,
    /** Push feito ao remoto. */
    val pushed: Boolean,
    /** Cópias de conflito criadas neste ciclo. */
    val copies: List<String>,
    /** Notas puladas por serem grandes demais. */
    val skippedLarge: List<String> = emptyList(),
    /** Notas puladas por conterem segredo. */
    val skippedSecret: List<String> = emptyList(),
)
