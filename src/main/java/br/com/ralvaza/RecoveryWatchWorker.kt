/*
 * Runs a single recovery check under WorkManager and reports success on every path, so a failure
 * is never retried.
 */
package br.com.ralvaza

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * The background half of [RecoveryWatch] — one check per run, never a retry. A failed check is
 * silence, not an alert.
 */
class RecoveryWatchWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    // Deliberately success even when the check could not be made.
    override suspend fun doWork(): Result {
        // Catching Throwable keeps even errors from failing the work.
        try {
            RecoveryWatch.check(applicationContext)
        } catch (t: Throwable) {
            // A failed check is ignored; the run still succeeds.
        }
        return Result.success()
    }
}
