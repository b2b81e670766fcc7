/*
 * Attaches a captured photo file to the vault and stores the resulting markdown link as pending,
 * or shows a long toast with the error text when attaching fails.
 */
package br.com.ralvaza

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileInputStream

internal class NoteScreenTakePhoto(
    private val foto: File,
    private val rel: MutableState<String>,
    private val pasta: String,
    private val carimbo: String,
    private val vault: Vault,
    private val linkPendente: MutableState<String>,
    private val ctxNota: Context,
) {
    suspend fun run() {
        // With rel empty, pasta "notas" and carimbo "x1", the target becomes join("notas",
        // "x1.md"); a non-empty rel is used unchanged.
        val alvo = rel.value.ifEmpty { join(pasta, "$carimbo.md") }
        val r = runCatching { FileInputStream(foto).use { vault.attachFile(alvo, it, foto.name) } }
        r.onSuccess { linkPendente.value = it.markdown }
        r.onFailure {
            Toast.makeText(
                ctxNota,
                coreErrorText(ctxNota, it.message ?: it.toString()),
                Toast.LENGTH_LONG,
            ).show()
        }
        // This runs after either outcome, so the photo file is removed whether or not the attach
        // succeeded.
        foto.delete()
    }
}
