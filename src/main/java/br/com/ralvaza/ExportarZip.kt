/*
 * Writes the current vault as a ZIP through the URI's output stream and reports the returned
 * count, or the error text, in a long toast.
 */
package br.com.ralvaza

import android.content.Context
import android.net.Uri
import android.widget.Toast

/**
 * Exporta o cofre atual para [uri], em ZIP. Cada resultado vira uma
 * mensagem no toast.
 */
suspend fun exportarZip(ctx: Context, uri: Uri, vault: Vault) {
    // A null stream throws inside runCatching, so it ends in the failure toast, and use closes the
    // stream on both paths.
    runCatching { ctx.contentResolver.openOutputStream(uri)!!.use { vault.exportZip(it) } }
        .onSuccess { qtd -> Toast.makeText(ctx, ctx.getString(R.string.exported, qtd), 1).show() }
        .onFailure {
            Toast.makeText(
                ctx, ctx.getString(R.string.export_failed, coreErrorText(ctx, it.message ?: it.toString())), 1
            ).show()
        }
}
