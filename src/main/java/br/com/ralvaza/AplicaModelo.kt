/*
 * Applies a template to the open note. Pending editor writes for the note are flushed first and
 * the note is marked as changed afterwards, so an open editor absorbs the result.
 */
package br.com.ralvaza

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** Aplica o modelo [key] à nota [rel] com as [respostas] dos campos, na ordem dos campos. */
suspend fun aplicaModelo(
    vault: Vault,
    rel: MutableState<String>,
    ctxNota: Context,
    key: String,
    respostas: List<String>,
) {
    val alvo = rel.value
    runCatching { ExternalEdits.intoNote(vault, alvo) { vault.applyTemplate(key, alvo, respostas) } }
        .onFailure { Toast.makeText(ctxNota, fileOpError(ctxNota, it), Toast.LENGTH_LONG).show() }
}
