package br.com.ralvaza

/** Histórico de um espaço, como a tela de nuvem e a notificação leem. */
data class CloudSyncState(
    val lastOk: Long,          // último sucesso (0 = ainda não sincronizou)
    val code: String,          // "" | ok | código da última passada com erro
    val waiting: List<String>, // mudanças esperando rede não-medida
    val removalCount: Int,     // pedido de remoção à espera de confirmação
) {
    /** Verdadeiro onde o que a tela mostra mudou. */
    fun changedFrom(o: CloudSyncState) =
        code != o.code || waiting != o.waiting || removalCount != o.removalCount ||
            (o.lastOk == 0L) != (lastOk == 0L)
}
