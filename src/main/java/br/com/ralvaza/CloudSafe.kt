/*
 * Runs a suspending block and maps any thrown failure to the fallback's result.
 */
package br.com.ralvaza

import java.util.concurrent.CancellationException

internal suspend inline fun <T> cloudSafe(
    fallback: (Throwable) -> T,
    block: suspend () -> T
): T =
    try {
        block()
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates instead of reaching the
        // fallback.
        throw error
    } catch (error: Throwable) {
        fallback(error)
    }
