/*
 * Reads a ZIP from the URI's input stream into the vault and summarises the result in one toast.
 * It then bumps a shared counter whose change prompts the tree to reload.
 */
package br.com.ralvaza

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableIntState

/**
 * Importa o ZIP escolhido em [uri] no cofre [vault]. Avisa importados/
 * renomeados/pulados e recarrega a árvore.
 */
suspend fun importarZip(ctx: Context, uri: Uri, vault: Vault, recarga: MutableIntState) {
    // use closes the stream even when importZip throws, and a null stream also lands in onFailure.
    runCatching { ctx.contentResolver.openInputStream(uri)!!.use { vault.importZip(it) } }
        .onSuccess { zi ->
            val partes = listOfNotNull(
                ctx.getString(R.string.imported, zi.imported),
                zi.renamed.takeIf { it > 0 }
                    ?.let { ctx.resources.getQuantityString(R.plurals.import_renamed, it, it) },
                zi.skipped.takeIf { it > 0 }
                    ?.let { ctx.resources.getQuantityString(R.plurals.import_skipped, it, it) },
            )
            Toast.makeText(ctx, partes.joinToString("\n"), Toast.LENGTH_LONG).show()
        }
        .onFailure {
            Toast.makeText(
                ctx, ctx.getString(R.string.import_failed, coreErrorText(ctx, it.message ?: it.toString())), 1
            ).show()
        }
    // Runs after success and failure alike, so the tree reloads even when the import failed.
    recarga.intValue++
}
