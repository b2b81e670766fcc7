/*
 * Refreshes reminders once pending note writes have finished.
 */
package br.com.ralvaza

import android.content.Context

/** Espera as gravações pendentes e depois atualiza os lembretes; falhas na atualização são ignoradas. */
internal suspend fun publishSnapshot(context: Context?, vault: Vault) {
    // Waiting first lets the refresh see completed writes.
    NoteWrites.awaitAll()
    // A null context throws inside runCatching, skipping the refresh.
    runCatching { Reminders.refresh(context!!, vault) }
}
