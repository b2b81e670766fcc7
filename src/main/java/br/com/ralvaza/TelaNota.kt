/*
 * Wraps dailyNote in runCatching, sends a result to ir as a Note screen, and shows any exception's
 * message with activity.toast.
 */
package br.com.ralvaza

import java.time.LocalDate

/** Abre a nota diária de `dia` no cofre ativo e navega até ela.
 *  Sem nota prévia (`!temNota`), a nota abre em edição; falhas viram toast. */
class TelaNota(
    private val vault: Vault?,
    private val dia: LocalDate,
    private val ir: (Screen) -> Unit,
    private val temNota: Boolean,
    private val activity: MainActivity,
) {
    suspend fun run() {
        runCatching {
            // runCatching is inline, so a null vault or note returns from run itself, skipping
            // both navigation and toast.
            val v = vault ?: return
            v.dailyNote(dia) ?: return
        }.onSuccess { s -> ir(Screen.Note(s, edit = !temNota)) }
            .onFailure { activity.toast(it.message) }
    }
}
