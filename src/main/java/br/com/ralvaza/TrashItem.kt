package br.com.ralvaza

// =====================================================================================
// TrashItem: um item "apagado" da LIXEIRA local.
// =====================================================================================
data class TrashItem(
    val id: String,
    /** Caminho de origem do item. */
    val path: String,
    val dir: Boolean,
    /** Carimbo do apagar; a retenção de [TrashRules.KEEP_DAYS] dias conta daqui. */
    val deletedAt: Long,
)
