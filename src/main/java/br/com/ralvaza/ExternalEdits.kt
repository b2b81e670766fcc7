/*
 * Holds a per-key revision counter in a state flow that observers can collect. It also wraps edits
 * made outside the editor: pending editor writes for the note's key are flushed and awaited first,
 * then the block runs, and the revision is raised afterwards even if the block throws.
 */
package br.com.ralvaza

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/// Notifica o app (pela revisão por arquivo) de que um arquivo mudou por uma
/// via externa ao editor.
object ExternalEdits {
    private val _revs = MutableStateFlow<Map<String, Int>>(emptyMap())

    /// Revisão por chave de escrita. Cada chave alterada ganha uma revisão nova.
    val revs: StateFlow<Map<String, Int>> = _revs.asStateFlow()

    /// Marca `key` como mudada. A revisão só sobe.
    fun changed(key: String) {
        // A missing key counts as 0, so its first change yields revision 1, and update applies the
        // change atomically when callers race.
        _revs.update { it + (key to ((it[key] ?: 0) + 1)) }
    }

    /// Roda [block] sobre a nota de hoje.
    suspend fun <T> intoToday(vault: Vault, block: suspend () -> T): T =
        intoNote(vault, vault.todayNote(), block)

    /// Roda [block] depois de gravar as edições pendentes de [rel] e, ao fim,
    /// marca a nota como mudada.
    suspend fun <T> intoNote(vault: Vault, rel: String, block: suspend () -> T): T {
        val key = vault.writeKey(rel)
        // Antes: qualquer edição pendente já está em disco, nada para sobrescrever.
        NoteWrites.flush(key)
        NoteWrites.await(key)
        return try {
            block()
        } finally {
            // Depois — também em erro —, a nota é marcada como mudada.
            changed(key)
        }
    }
}
