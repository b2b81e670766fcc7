/*
 * Calls todayNote inside runCatching, sends a result to ir as a Note screen in edit mode, and
 * shows any exception's message with activity.toast.
 */
package br.com.ralvaza

/** Abre a nota de hoje do cofre ativo e navega até ela; falhas viram toast. */
class AbrirHoje(
    private val atual: Vault?,
    private val ir: (Screen) -> Unit,
    private val activity: MainActivity,
) {
    suspend fun run() {
        runCatching {
            // runCatching is inline, so a null vault or note returns from run itself, with no
            // navigation and no toast.
            val v = atual ?: return
            v.todayNote() ?: return
        }.onSuccess { s -> ir(Screen.Note(s, edit = true)) }
            .onFailure { activity.toast(it.message) }
    }
}
