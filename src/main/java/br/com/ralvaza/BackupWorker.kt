/*
 * Runs a space backup whenever WorkManager starts this worker.
 */
package br.com.ralvaza

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * A corrida do WorkManager: faz o backup do space e devolve sucesso.
 */
class BackupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Returns success whenever runNow returns normally, so WorkManager won't retry a completed
     * run.
     */
    override suspend fun doWork(): Result {
        Backups.runNow(applicationContext)
        return Result.success()
    }
}
