/*
 * Captures a Daily target's line; any other target type makes the cast throw.
 */
package br.com.ralvaza

/** Alvo Daily: vault.capture(alvo.line). */
class ShareDailyBlock(private val vault: Vault, private val alvo: ShareRules.Target) {
    suspend fun execute() {
        vault.capture((alvo as ShareRules.Daily).line)
    }
}
