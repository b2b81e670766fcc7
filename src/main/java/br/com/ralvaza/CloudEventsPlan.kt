/*
 * Tracks stream and sync flags so that opening, a live connection and space changes each end in at
 * most one sync. Every path funnels through request, which either calls sync or, while busy, sets
 * again so that syncFinished repeats it once. The caller reports stream events through connecting,
 * opened and lost, calls openingWaitElapsed and changedElapsed when the scheduled timers fire, and
 * must call spaceChanged before changed can act.
 */
package br.com.ralvaza

/**
 * Decides when the event stream asks for a sync. Timers and the sync itself are effects
 * supplied by the caller.
 */
class CloudEventsPlan(private val fx: Effects) {
    interface Effects {
        /** True while a sync is running. */
        fun busy(): Boolean
        /** Cancels the pending [timer]. */
        fun cancel(timer: Timer)
        /** Arms [timer] to fire after [delayMs]. */
        fun schedule(timer: Timer, delayMs: Long)
        /** Starts a sync. */
        fun sync()
    }

    enum class Timer { OPENING_WAIT, CHANGED }

    /**
     * Set when a request arrives during a running sync; any number of such requests collapse into
     * one rerun.
     */
    private var again = false
    private var connecting = false
    var live = false
        private set
    var space = ""
        private set
    /**
     * True once a sync was requested on the current live connection, letting openingRequested skip
     * a second one.
     */
    private var covered = false
    private var changedArmed = false
    private var openingPending = false

    fun connecting(on: Boolean) {
        connecting = on
        // A connection attempt that failed leaves nothing to wait for.
        if (!on && !live && openingPending) {
            openingPending = false
            fx.cancel(Timer.OPENING_WAIT)
            request()
        }
    }

    fun opened() {
        live = true; connecting = false; covered = false; openingPending = false
        fx.cancel(Timer.OPENING_WAIT)
        changedArmed = false
        fx.cancel(Timer.CHANGED)
        request()
    }

    fun lost() {
        live = false; covered = false; changedArmed = false
        fx.cancel(Timer.CHANGED)
    }

    /**
     * A sync is wanted at opening. While the stream is still connecting, wait for it up to
     * [OPENING_WAIT_MS] instead of syncing twice.
     */
    fun openingRequested() {
        // A live stream already requested a sync on this connection.
        if (live && covered) return
        // When not connecting, no stream is coming to sync on opening, so sync now; a live but
        // uncovered stream syncs as well.
        if (!connecting || live) { request(); return }
        if (openingPending) return
        openingPending = true
        fx.schedule(Timer.OPENING_WAIT, OPENING_WAIT_MS)
    }

    fun openingWaitElapsed() {
        if (!openingPending) return
        openingPending = false
        request()
    }

    /** A change in the current space; bursts within [CHANGED_BURST_MS] collapse into one sync. */
    fun changed(spaceHex: String) {
        // Changes are ignored unless the stream is live and they concern the space currently set;
        // an empty space never matches.
        if (!live || space.isEmpty() || spaceHex != space) return
        if (changedArmed) return
        changedArmed = true
        fx.schedule(Timer.CHANGED, CHANGED_BURST_MS)
    }

    fun changedElapsed() {
        if (!changedArmed) return
        changedArmed = false
        request()
    }

    fun spaceChanged(spaceHex: String) {
        if (spaceHex == space) return
        // A new space clears covered and drops the pending change and rerun requests that belonged
        // to the old one.
        space = spaceHex; covered = false
        changedArmed = false
        again = false
        fx.cancel(Timer.CHANGED)
    }

    fun request() {
        // A request made while busy runs once the current sync finishes.
        if (fx.busy()) again = true else { if (live) covered = true; fx.sync() }
    }

    fun syncFinished() { if (again) { again = false; request() } }

    fun reset() {
        live = false; connecting = false; covered = false
        openingPending = false; changedArmed = false
        again = false
        fx.cancel(Timer.OPENING_WAIT)
        fx.cancel(Timer.CHANGED)
    }

    companion object {
        const val CHANGED_BURST_MS = 2000L
        const val OPENING_WAIT_MS = 5000L
    }
}
