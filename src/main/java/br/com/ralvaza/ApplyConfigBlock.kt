/*
 * Wraps a single suspend call that hands the new settings to Cloud.
 */
package br.com.ralvaza

/** Aplica as novas configurações na nuvem: Cloud.applyOnDemand(novo). */
class ApplyConfigBlock(private val novo: AppSettings) {
    suspend fun execute() {
        Cloud.applyOnDemand(novo)
    }
}
