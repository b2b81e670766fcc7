package br.com.ralvaza

/** Process-wide memory of the last refused token and when the next probe is permitted. */
internal object CloudEventsMemory {
    /** Elapsed time before which no new probe is made; 0 when none is pending. */
    var notBeforeElapsed: Long = 0L
    /** The token the last refusal was about. */
    var revokedToken: String = ""
}
