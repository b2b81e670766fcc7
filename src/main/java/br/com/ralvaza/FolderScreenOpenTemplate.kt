/*
 * Starts a note from a template by asking the vault for its fields, then either creates the note
 * at once or stores a pending request for the field form. rel is the path of the note to create.
 * The second criaDoModelo creates it from the answers and opens it.
 */
package br.com.ralvaza

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun criaDoModelo(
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

/** Cria a nota [pend] do modelo com as [respostas], na ordem dos campos, e a abre para editar. */
internal fun criaDoModelo(
    scope: CoroutineScope,
    vault: Vault,
    onOpenNote: (String, Boolean) -> Unit,
    recarga: MutableIntState,
    ctx: Context,
    pend: PendingTemplate,
    respostas: List<String>,
) {
    scope.launch {
        runCatching { vault.fromTemplate(pend.key, pend.rel, pend.title, respostas) }
            .onSuccess {
                recarga.intValue++
                onOpenNote(pend.rel, true)
            }
            .onFailure { e -> Toast.makeText(ctx, fileOpError(ctx, e), Toast.LENGTH_LONG).show() }
    }
}
