package br.com.ralvaza

/** Um pedido de passada. */
data class CloudSyncRequest(
    val metered: Boolean,
    val confirmRemovalKey: String = "",   // assinatura de um pedido de remoção na espera
)
