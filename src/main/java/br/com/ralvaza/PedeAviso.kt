/*
 * Calls Reminders.check for the vault and drops any exception it throws.
 */
package br.com.ralvaza

/** Verifica os lembretes do cofre ativo; falhas são ignoradas. */
class PedeAviso(
    private val activity: MainActivity,
    private val vault: Vault?,
) {
    suspend fun run() {
        runCatching { Reminders.check(activity, vault) }
    }
}
