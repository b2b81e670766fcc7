/*
 * Runs a background sync: drains pending work, syncs git if present, then cloud, flagging the open
 * note on changes.
 */
package br.com.ralvaza

import android.content.Context

/**
 * Espera gravações e sessões pendentes, sincroniza o repositório git (se houver) e a nuvem.
 * Se a nuvem trouxe mudanças ou conflitos, avisa a nota aberta [source].
 */
internal suspend fun syncInBackground(source: String, vault: Vault, context: Context?, request: CloudSyncRequest) {
    NoteWrites.awaitAll()
    NoteSessions.awaitAll()
    // Any failure reading git info counts as no repository.
    val repo = runCatching { vault.gitInfo().repo }.getOrDefault(false)
    if (repo) {
        runCatching { vault.gitSync(context!!, source) }
    }
    val result = runCatching { CloudAutoSync.run(context!!, vault, request) }.getOrNull()
    // Empty source means no open note, so nothing is flagged.
    if (result != null && (result.incoming > 0 || result.conflicts.isNotEmpty()) && source.isNotEmpty()) {
        ExternalEdits.changed(vault.writeKey(source))
    }
}
