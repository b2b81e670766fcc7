/*
 * Resolves the picked image's display name, streams its content into the vault against the note
 * path, then inserts the returned markdown into the editor. Any failure ends in a long toast.
 */
package br.com.ralvaza

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

// Anexa a imagem escolhida à nota atual e insere o markdown dela no editor.
suspend fun attachImageFromUri(
    ctxNota: Context,
    uri: Uri,
    rel: MutableState<String>,
    pasta: String,
    carimbo: String,
    vault: Vault,
    editor: EditorState
) {
    // Nome de exibição do arquivo de origem, com um padrão quando não disponível.
    val nome = runCatching {
        // A null cursor, no rows, or an exception from the query all fall back to the default
        // name.
        ctxNota.contentResolver.query(uri, arrayOf("_display_name"), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull() ?: "imagem.jpg"
    // If the note has no path yet, pasta/carimbo.md is used instead.
    val destino = rel.value.ifEmpty { join(pasta, "$carimbo.md") }
    runCatching {
        // A null stream becomes an error, so it reaches onFailure like any copy failure. With no
        // editor field, nothing is inserted.
        ctxNota.contentResolver.openInputStream(uri)?.use { entrada ->
            vault.attachFile(destino, entrada, nome)
        } ?: error("source file not found")
    }
        .onSuccess { anexo ->
            editor.field?.let { MarkdownActions.insert(it, anexo.markdown) }
        }
        .onFailure { e ->
            Toast.makeText(ctxNota, coreErrorText(ctxNota, e.message ?: e.toString()), Toast.LENGTH_LONG).show()
        }
}
