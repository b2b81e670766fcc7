/*
 * A one-way cancellation flag: nothing here resets it, and @Volatile makes the write visible
 * across threads.
 */
package br.com.ralvaza

/** Cancellation flag for one cloud call; it is set through CloudOps.cancel
 *  and read by the code running the call. */
class CloudOp {
    @Volatile var cancelled: Boolean = false
        private set

    internal fun markCancelled() { cancelled = true }
}
