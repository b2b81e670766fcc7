/*
 * Shares one app-wide coroutine scope for work that must outlive its callers.
 */
package br.com.ralvaza

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Escopo app-level: o commit/push termina mesmo se a coroutine do chamador
 * for cancelada.
 */
internal object BackgroundSync {
    /**
     * Because of SupervisorJob, one failing child doesn't cancel the others.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
}
