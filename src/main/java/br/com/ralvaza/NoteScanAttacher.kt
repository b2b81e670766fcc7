/*
 * Attaches scanned pages to the current note through DocumentScan and leaves the returned link in
 * linkPendente. Any failure becomes a long toast.
 */
package br.com.ralvaza

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

// A digitalização fica ancorada à nota atual: usa seu caminho ou, se ainda vazio, pasta/carimbo.md.
suspend fun attachScannedPages(
    rel: MutableState<String>,
    pasta: String,
    carimbo: String,
    ctxNota: Context,
    vault: Vault,
    paginas: List<Uri>,
    linkPendente: MutableState<String>
) {
    val destino = rel.value.ifEmpty { join(pasta, "$carimbo.md") }
    // Exceptions are caught here and never reach the caller. An empty link leaves linkPendente
    // unchanged.
    runCatching { DocumentScan.attach(ctxNota, vault, destino, paginas) }
        .onSuccess { link ->
            if (link.isNotEmpty()) {
                linkPendente.value = link
            }
        }
        .onFailure { e ->
            Toast.makeText(ctxNota, coreErrorText(ctxNota, e.message ?: e.toString()), Toast.LENGTH_LONG).show()
        }
}
