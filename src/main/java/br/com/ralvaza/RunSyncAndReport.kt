/*
 * Runs a vault git sync, then clears the busy flag, posts a summary and bumps the reload counter.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

// Synchronize and publish the status.
internal suspend fun runSyncAndReport(
    ctx: Context, vault: Vault, ocupado: MutableState<Boolean>,
    aviso: MutableState<String>, recarga: MutableIntState,
) {
    val result = try {
        vault.gitSync(ctx)
    } catch (e: CancellationException) {
        ocupado.value = false
        throw e
    } catch (e: Throwable) {
        // Any other thrown error becomes a failed result carrying its message, so the state updates
        // below still run.
        SyncResult(false, "failed", e.message ?: "", false, 0, false, emptyList())
    }
    ocupado.value = false
    aviso.value = syncSummary(ctx, result)
    // Refresh the listing.
    recarga.intValue++
}
