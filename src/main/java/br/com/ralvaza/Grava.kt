/*
 * Writes the changed cells of one table row (the draft map) through the core, in the session
 * scope so the writes finish even when the form closes. Each cell is written on its own: a refused
 * cell shows a toast, and the remaining cells are still attempted. The reload counter is bumped
 * once after all writes, whether or not any failed, so the reload sees every accepted change.
 */
package br.com.ralvaza

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState

internal fun grava(
    edits: Map<String, String>,
    vault: Vault,
    relBundle: String,
    record: TableRecord,
    context: Context,
    recarga: MutableIntState,
) {
    // toMap copies the draft before launching, so the loop writes a fixed set even if the map
    // changes while writes run.
    val mudancas = edits.toMap()
    if (mudancas.isEmpty()) return
    NoteSessions.launch {
        for ((colId, texto) in mudancas) {
            runCatching {
                vault.tableSet(relBundle, record.id, colId, texto)
            }.onFailure {
                Toast.makeText(context, context.getString(R.string.cell_refused, it.message ?: ""), Toast.LENGTH_LONG).show()
            }
        }
        recarga.intValue++
    }
}
