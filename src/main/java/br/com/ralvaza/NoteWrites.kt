/*
 * Keeps at most one live write coroutine per key: scheduling a key cancels its previous job, and
 * the new job waits, runs the block, then clears or records an error message in the failures flow.
 * A job leaves the map when it completes unless it failed, so failed writes keep their block for
 * flush to rerun. The await functions join jobs taken from the map, and the blocking flush reruns
 * every entry and then waits with a timeout.
 */
package br.com.ralvaza

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs write operations per key.
 *
 * - [schedule] cancels any prior pending action for [key] and starts
 *   a new coroutine.
 * - On failure the pending entry is kept and exposed via [failures] so the
 *   write can be retried.
 */
object NoteWrites {

    /** Per-key queue state. */
    private class Pending(
        val job: Job,
        val block: suspend () -> Unit,
    ) {
        /** True after [block] threw until a retry succeeds. */
        @Volatile
        var failed = false
    }

    /**
     * SupervisorJob keeps one failing write from cancelling the other keys' jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val pending = ConcurrentHashMap<String, Pending>()

    /** One lock per key: a write and an exclusive block of the same key never overlap. */
    private val locks = ConcurrentHashMap<String, Mutex>()

    private fun lock(key: String): Mutex = locks.getOrPut(key) { Mutex() }

    private val _failures = MutableStateFlow<Map<String, String>>(emptyMap())

    /** Failure messages keyed by note id; entry removed on a successful run. */
    val failures: StateFlow<Map<String, String>> = _failures.asStateFlow()

    /**
     * Cancels any in-flight work for [key], waits [delayMs], then runs [block].
     * Use [delayMs] = 0 for immediate writes.
     */
    fun schedule(key: String, delayMs: Long, block: suspend () -> Unit) {
        pending[key]?.job?.cancel()
        lateinit var p: Pending
        // The body reads p, which is only assigned after launch returns, so the job starts lazily
        // and is started once p is set and stored.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            if (delayMs > 0) delay(delayMs)
            try {
                lock(key).withLock { block() }
                _failures.update { it - key }
            } catch (e: CancellationException) {
                // Rethrowing lets a superseded job end as cancelled without being recorded as a
                // failure.
                throw e
            } catch (t: Throwable) {
                p.failed = true
                _failures.update { it + (key to (t.message ?: t.toString())) }
            }
        }
        p = Pending(job, block)
        pending[key] = p
        job.invokeOnCompletion {
            // The two-argument remove drops the entry only while it still maps to this p, so a
            // newer job for the same key stays.
            if (!p.failed) pending.remove(key, p)
        }
        job.start()
    }

    /** Cancel debounce delay and run [key]'s last [block] immediately. */
    fun flush(key: String) {
        val p = pending[key] ?: return
        // A completed successful write has nothing to rerun, while a failed one is rerun with no
        // delay.
        if (p.job.isCompleted && !p.failed) return
        schedule(key, 0, p.block)
    }

    /** Awaits completion of any pending job for [key] (no-op if idle). */
    suspend fun await(key: String) {
        pending[key]?.job?.join()
    }

    /**
     * Runs [block] alone for [key]: the key's pending write is flushed and awaited first, and no
     * write of the key starts while [block] runs.
     */
    suspend fun <T> withExclusive(key: String, block: suspend () -> T): T {
        flush(key)
        await(key)
        return lock(key).withLock { block() }
    }

    /** Waits for every pending job to finish. */
    suspend fun awaitAll() {
        pending.values.map { it.job }.joinAll()
    }

    /**
     * Flushes every pending or failed write and waits up to [timeoutMs] for the queue.
     */
    fun flushAllBlocking(timeoutMs: Long = 2_000) {
        // Keys are copied first because flush replaces map entries while looping.
        for (k in pending.keys.toList()) flush(k)
        runBlocking {
            // On timeout the result is null and the call returns with jobs possibly still running.
            withTimeoutOrNull(timeoutMs) { awaitAll() }
        }
    }
}
