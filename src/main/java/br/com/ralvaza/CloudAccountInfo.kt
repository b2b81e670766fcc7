/*
 * Holds a cloud account's status, plan, storage sizes and timestamps as one immutable value. Only
 * code and state are required; every other field has a default, so an instance can be built from
 * those two alone. CloudAccountLines reads awaitingPayment and accountState, plus the timestamp
 * that matches the chosen state.
 */
package br.com.ralvaza

/**
 * By its field comments, versionsBytes is part of totalBytes, so a total of 500 with 200 in
 * versions leaves 300 for everything else.
 */
data class CloudAccountInfo(
    val code: String, val state: CloudAccountStatus,
    val accountState: String = "", val plan: String = "",
    // Provedor da assinatura.
    val provider: String = "", val paidUntil: Long = 0L, val trialEndsAt: Long = 0L,
    // Estado de renovação da assinatura; "unknown" por padrão.
    val renews: String = "unknown",
    // Assinatura aguardando pagamento.
    val awaitingPayment: Boolean = false,
    val quotaBytes: Long = 0L, // cota do plano, em bytes
    val totalBytes: Long = 0L, // tamanho total usado na conta, em bytes
    val versionsBytes: Long = 0L, // parte do total ocupada por versões, em bytes
    // Informação de liberação automática de espaço, se houver.
    val autoFreed: CloudAutoFreed? = null, val purgeAt: Long = 0L, val graceUntil: Long = 0L,
    // Geração da conta na nuvem.
    val generation: Long = 0L, val thisDeviceState: String = "",
    // Beta ligada nesta conta.
    val beta: Boolean = false,
    // Estágio do beta desta conta.
    val betaStage: Int = 0,
    // Quem revogou o acesso desta conta.
    val revokedBy: String = "",
    // Dados de recuperação da conta, se houver.
    val recovery: CloudRecoveryInfo? = null)
