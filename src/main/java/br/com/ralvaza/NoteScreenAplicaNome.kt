/*
 * Gives a note its name when the user leaves editing or leaves the screen. A name typed in the
 * name field wins; a new note whose name the user never typed is named after its first line. The
 * note is renamed to the first free name in its folder, and every per-note record follows the
 * rename. Notes inside a package keep their names. The lock keeps two applications from racing.
 */
package br.com.ralvaza

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun noteScreenAplicaNome(
    trava: Mutex,
    emPacote: Boolean,
    novo: Boolean,
    vault: Vault,
    pasta: String,
    ext: String,
    rel: MutableState<String>,
    nomeEditado: MutableState<Boolean>,
    carimbo: String,
    nomeDono: MutableState<Boolean>,
    nomeCampo: MutableState<String>,
    nota: MutableState<OpenNote?>,
    ctxNota: Context,
    onFilesChanged: () -> Unit,
) {
    trava.withLock {
        val atual = rel.value
        // Sem arquivo ainda não há o que renomear; nota de pacote tem nome fixo.
        if (atual.isEmpty() || emPacote) return
        val base = when {
            nomeEditado.value -> NoteName.clean(nomeCampo.value)
            novo && !nomeDono.value -> NoteName.suggest(nota.value?.text.orEmpty(), carimbo)
            else -> return
        }
        nomeEditado.value = false
        val nomeAtual = atual.substringAfterLast('/')
        // An empty cleaned name keeps the file as it is and puts its name back in the field.
        if (base.isEmpty()) {
            nomeCampo.value = nomeAtual.substringBeforeLast('.')
            return
        }
        // The note's own name does not count as taken, so keeping it is always possible.
        val ocupados = runCatching { vault.list(pasta).map { it.name } }.getOrDefault(emptyList())
            .filterNot { it.equals(nomeAtual, ignoreCase = true) }
        val livre = NoteName.free(base, ext, ocupados)
        val novoNome = if (ext.isEmpty()) livre else "$livre.$ext"
        nomeCampo.value = livre
        if (novoNome == nomeAtual) return
        val destino = join(pasta, novoNome)
        runCatching {
            // The note's queued write lands on the old path before it moves.
            flushAndAwaitNote(vault.writeKey(atual))
            vault.rename(atual, destino)
        }.onSuccess {
            NoteSessions.renamed(atual, destino)
            NotePositions.rename(ctxNota, vault.id, atual, destino)
            Pins.rename(ctxNota, vault.id, atual, destino)
            Recents.forget(ctxNota, vault.id, atual)
            Recents.add(ctxNota, vault.id, destino)
            rel.value = destino
            onFilesChanged()
        }.onFailure {
            nomeCampo.value = nomeAtual.substringBeforeLast('.')
            Toast.makeText(ctxNota, fileOpError(ctxNota, it), Toast.LENGTH_LONG).show()
        }
    }
}
