/*
 * Reads the cloud account for the notice, discarding any failure.
 */
package br.com.ralvaza

/**
 * Lê a conta da nuvem para o comunicado. Qualquer falha é ignorada.
 */
internal suspend fun MainActivity.cloudNoticeAccount() {
    runCatching { CloudNoticeCheck.readAccount(this) }
}
