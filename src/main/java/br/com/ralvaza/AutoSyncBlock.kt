/*
 * Runs one automatic sync: it waits, skips if a note is open, drains pending note writes and
 * sessions, syncs the git repo, then starts a channel sync.
 */
package br.com.ralvaza

import android.widget.Toast
import kotlinx.coroutines.delay

/** Sincronização automática: espera, sincroniza o repositório git e avisa o canal. */
class AutoSyncBlock(private val atraso: Long, private val activity: MainActivity, private val vault: Vault) {
    suspend fun execute() {
        if (atraso > 0) delay(atraso)
        if (activity.emNota()) return
        NoteWrites.awaitAll()
        NoteSessions.awaitAll()
        // Any failure, including in gitInfo, yields null, so the channel step still runs.
        val sr = runCatching { if (vault.gitInfo().repo) runCatching { vault.gitSync(activity, activity.protegido()) }.getOrNull() else null }.getOrNull()
        if ((sr?.received ?: 0) > 0) activity.rev.intValue++
        if (sr != null && (sr.copies.isNotEmpty() || sr.errorCode == "auth")) {
            Toast.makeText(activity, syncSummary(activity, sr), Toast.LENGTH_LONG).show()
        }
        // Stops if the activity switched vaults meanwhile; a zero delay means an opening sync.
        if (activity.vault != vault) return
        if (atraso > 0) activity.canal.syncNow() else activity.canal.openingSync()
    }
}
