/*
 * Runs cloud auto-sync for the vault and reports not_linked when nothing is returned.
 */
package br.com.ralvaza

import android.content.Context

internal suspend fun runCloudSync(context: Context, vault: Vault, confirmar: String): CloudSyncResult =
    CloudAutoSync.run(context, vault, CloudAutoSync.request(context, confirmar))
        ?: CloudSyncResult("not_linked")
