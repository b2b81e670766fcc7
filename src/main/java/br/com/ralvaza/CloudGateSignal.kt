/*
 * Passes finished cloud operations to one registered callback, after filtering them by operation
 * kind and outcome.
 */
package br.com.ralvaza

/**
 * Advisory edge signal raised after a cloud operation completes. A single listener is notified
 * when the operation may have changed what it shows. It carries no data and gates nothing by itself.
 */
object CloudGateSignal {
    enum class Op {
        ACTIVATE, TRIAL, INIT, UNLOCK, RECOVERY_FINISH,
        PAIR, FOLLOW, CREATE, UNFOLLOW, STOP,
    }

    // Following, creating, unfollowing and stopping always signal, whatever the outcome;
    // every other op signals only when it succeeded.
    fun changes(op: Op, ok: Boolean): Boolean = when (op) {
        Op.FOLLOW, Op.CREATE, Op.UNFOLLOW, Op.STOP -> true
        else -> ok
    }

    /**
     * Volatile so that done on any thread sees the latest listen; each listen overwrites the
     * previous callback.
     */
    @Volatile private var listener: (() -> Unit)? = null
    fun listen(l: () -> Unit) { listener = l }
    // The listener is a single shared slot; it is cleared only if it still holds l.
    fun unlisten(l: () -> Unit) { if (listener === l) listener = null }

    fun done(op: Op, ok: Boolean) {
        // The slot is read once here, so a concurrent unlisten results in either one call or none,
        // never a call on null.
        if (changes(op, ok)) listener?.invoke()
    }
}
