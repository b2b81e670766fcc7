/*
 * Copies each shared file into today's note, continuing past failures, then bumps the revision and
 * requests today's note.
 */
package br.com.ralvaza

import android.net.Uri

/** Captura os arquivos compartilhados na nota de hoje. */
class ShareFilesBlock(private val arquivos: List<Uri>, private val activity: MainActivity, private val vault: Vault) {
    suspend fun execute() {
        var ultimoErro: Throwable? = null
        for (u in arquivos) {
            // The name falls back to the URI's last path segment, then to "anexo".
            val nome = activity.displayName(u) ?: u.lastPathSegment ?: "anexo"
            runCatching { ExternalEdits.intoToday(vault) { activity.contentResolver.openInputStream(u)!!.use { vault.captureFile(it, nome) } } }
                .onFailure { ultimoErro = it }
        }
        activity.rev.intValue++
        ultimoErro?.let { activity.toast(it.message) }
        activity.pedido.value = "*hoje"
    }
}
