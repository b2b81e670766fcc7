/*
 * Recognises pairing links in incoming text and decides from the cloud screen state whether to
 * start pairing.
 */
package br.com.ralvaza

/** Pure rules for handling a `ralvaza://sync/pair` link in the running app. */
object CloudPairing {
    /** Whether [raw], trimmed, starts with the pairing URI (case-insensitive). */
    fun looksLikePair(raw: String): Boolean =
        raw.trim().startsWith("ralvaza://sync/pair", ignoreCase = true)

    enum class FromHome { Pair, AlreadyLinked, Wait }

    /** What a pair intent does given the current cloud view: wait while
     *  busy, pair from the start view, otherwise report already linked. */
    fun fromHome(view: CloudView, busy: Boolean): FromHome = when {
        // Busy is checked before the view, so even on the Start view a busy state yields Wait.
        busy -> FromHome.Wait
        view == CloudView.Start -> FromHome.Pair
        else -> FromHome.AlreadyLinked
    }
}
