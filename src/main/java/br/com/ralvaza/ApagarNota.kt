/*
 * On leaving a note, deletes it when it is empty and clears its per-vault records, or applies the
 * current content otherwise.
 */
package br.com.ralvaza

import android.content.Context

import androidx.compose.runtime.State

/**
 * Se a nota [atual] está vazia, apaga-a e limpa suas entradas de sessão,
 * recentes, posições e fixadas; senão, aplica o conteúdo atual.
 */
suspend fun apagarNota(
    vazia: Boolean,
    vault: Vault,
    atual: String,
    ctxNota: Context,
    onFilesChanged: () -> Unit,
    aplicaAtual: State<suspend () -> Unit>,
) {
    if (!vazia) {
        aplicaAtual.value()
        return
    }
    // The cleanup and onFilesChanged run only after a successful delete. A failed delete leaves
    // every store untouched and shows nothing.
    runCatching { vault.delete(atual) }.onSuccess {
        NoteSessions.deleted(atual)
        Recents.forget(ctxNota, vault.id, atual)
        NotePositions.forget(ctxNota, vault.id, atual)
        Pins.forget(ctxNota, vault.id, atual)
        onFilesChanged()
    }
}
