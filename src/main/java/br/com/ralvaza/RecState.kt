/*
 * The state of the voice recorder as the screens see it: whether a recording is running, whether
 * it is paused, and enough of its clock to tell the elapsed time. desde is the elapsedRealtime at
 * which the current stretch of recording began, and acumulado the time recorded before it.
 */
package br.com.ralvaza

data class RecState(
    val recording: Boolean = false,
    val paused: Boolean = false,
    val desde: Long = 0L,
    val acumulado: Long = 0L,
) {
    /** Tempo gravado até [now] (relógio elapsedRealtime); pausado, o relógio não anda. */
    fun elapsedMs(now: Long): Long =
        acumulado + if (recording && !paused) (now - desde).coerceAtLeast(0L) else 0L
}
