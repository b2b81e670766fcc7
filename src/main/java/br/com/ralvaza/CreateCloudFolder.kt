/*
 * Creates a cloud space from this vault's folder and runs its first upload. A fine result is kept
 * in the space's sync log, like any other sync pass.
 */
package br.com.ralvaza

import android.content.Context

/** Cria a pasta [nome] na nuvem a partir deste cofre; falhas viram um resultado "internal". */
internal suspend fun createCloudFolder(
    context: Context,
    vault: Vault,
    currentSpaceId: String?,
    nome: String,
): CloudSyncResult {
    val result = cloudSafe({ CloudSyncResult("internal") }) {
        Cloud.create(context, vault, nome, CloudNet.meteredNow(context)).first
    }
    if (result.fine) CloudSyncLog.record(context, currentSpaceId ?: vault.id, result)
    return result
}
