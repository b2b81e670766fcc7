/*
 * Holds a failure count that next turns into a jittered delay and then advances; connectionEnded
 * or reset clear it. After two failures the ceiling is 4000 ms, so the delay falls between 2000
 * and 4000.
 */
package br.com.ralvaza

/**
 * Delay between reconnection attempts after the event stream drops: exponential with jitter.
 *
 * The delay grows with each failure, stays random so devices do not reconnect in phase, and
 * returns to the minimum only after a connection stays up longer than [STABLE_MS].
 *
 * Pure: the caller draws the random number.
 */
class CloudEventsBackoff {
    var attempts = 0
        private set

    /**
     * The next delay: random in `[ceiling / 2, ceiling]`, where the ceiling doubles with each
     * failure starting at [BASE_MS] and is capped at [MAX_MS].
     */
    fun next(random: Int): Long {
        var ceiling = BASE_MS
        // A loop, not 1000 shl attempts: a long run of failures must saturate at the cap
        // instead of overflowing into a negative delay.
        for (i in 0 until attempts) if (ceiling < MAX_MS) ceiling *= 2
        // Doubling from 32000 overshoots to 64000, so the cap is applied again here.
        ceiling = minOf(ceiling, MAX_MS)
        attempts++
        val low = ceiling / 2
        // Reading random as unsigned keeps a negative draw from giving a negative remainder; the
        // +1 makes the ceiling itself reachable.
        return low + Integer.toUnsignedLong(random) % (ceiling - low + 1)
    }

    /**
     * Reports how long the connection that just ended stayed up. Only a connection that stayed
     * up longer than [STABLE_MS] resets the pace to the minimum.
     */
    fun connectionEnded(aliveMs: Long) {
        // A short-lived connection keeps the count, so the next delay keeps climbing.
        if (aliveMs > STABLE_MS) attempts = 0
    }

    fun reset() {
        attempts = 0
    }

    companion object {
        const val BASE_MS = 1000L
        const val MAX_MS = 60_000L
        /** How long a connection must stay up before the backoff resets. */
        const val STABLE_MS = 60_000L
    }
}
