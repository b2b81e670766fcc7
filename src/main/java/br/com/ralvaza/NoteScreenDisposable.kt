/*
 * On leaving composition, clears the session's editing marker and runs the current guard. Then, in
 * a NoteSessions coroutine, apagarNota deletes a blank note created here or applies the current name.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

fun DisposableEffectScope.finishNoteOnDispose(
    session: String,
    guardaAtual: State<() -> Unit>,
    rel: MutableState<String>,
    criadaAqui: MutableState<Boolean>,
    nota: MutableState<OpenNote?>,
    vault: Vault,
    ctxNota: Context,
    onFilesChanged: () -> Unit,
    aplicaAtual: State<suspend () -> Unit>
): DisposableEffectResult =
    onDispose {
        EditingNow.clear(session)
        // Reads State values at dispose, so the latest lambdas run.
        guardaAtual.value()
        val p = rel.value
        // Nota criada nesta tela e deixada em branco é descartada.
        val descartarVazia = criadaAqui.value && (nota.value?.text.orEmpty()).isBlank()
        // A note with no path is neither deleted nor applied.
        if (p.isNotEmpty()) {
            NoteSessions.launch {
                apagarNota(descartarVazia, vault, p, ctxNota, onFilesChanged, aplicaAtual)
            }
        }
    }
