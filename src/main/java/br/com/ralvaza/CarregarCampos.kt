/*
 * Depending on whether the template has fields, either applies it at once or stages a
 * PendingTemplate for the field-filling dialog.
 */
package br.com.ralvaza

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

/** Lê os campos do modelo escolhido e, se houver, abre o diálogo de
 *  preenchimento; sem campos, aplica direto. */
internal suspend fun carregarCampos(
    vault: Vault, modelo: Template, rel: MutableState<String>, ctxNota: Context,
    camposDoModelo: MutableState<PendingTemplate?>,
) {
    // The PendingTemplate stores rel.value as read now, so a later change to rel does not move the
    // staged template.
    runCatching { vault.templateFields(modelo.key, "", true) }.onSuccess { campos ->
        if (campos.isEmpty()) aplicaModelo(vault, rel, ctxNota, modelo.key, emptyList())
        else camposDoModelo.value = PendingTemplate(modelo.key, rel.value, "", campos)
    }.onFailure {
        // On failure only a toast appears, and camposDoModelo keeps its previous value.
        Toast.makeText(ctxNota, fileOpError(ctxNota, it), 1).show()
    }
}
