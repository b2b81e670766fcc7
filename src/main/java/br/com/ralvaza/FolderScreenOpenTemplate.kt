/*
 * Starts a note from a template by asking the vault for its fields, then either creates the note
 * at once or stores a pending request for the field form.
 */
package br.com.ralvaza

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private suspend fun criaDoModelo(
    vault: Vault,
    modelo: Template,
    nome: String,
    rel: String,
    scope: CoroutineScope,
    onOpenNote: (String, Boolean) -> Unit,
    recarga: MutableIntState,
    ctx: Context,
    camposDoModelo: MutableState<PendingTemplate?>,
) {
    // Any exception from templateFields ends in a long toast, and no state changes.
    runCatching { vault.templateFields(modelo.key, nome, false) }
        .onSuccess { campos ->
            val pend = PendingTemplate(modelo.key, rel, nome, campos)
            if (campos.isEmpty()) {
                // modelo sem campos: cria direto, sem perguntar nada
                criaDoModelo(scope, vault, onOpenNote, recarga, ctx, pend, emptyList())
            } else {
                // Only the pending state is set here; creation waits until the fields are
                // answered.
                camposDoModelo.value = pend
            }
        }
        .onFailure { e -> Toast.makeText(ctx, fileOpError(ctx, e), Toast.LENGTH_LONG).show() }
}
