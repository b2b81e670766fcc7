/*
 * All three methods lock the same instance, so the counts and the sole-operation test stay
 * consistent; every begin needs a matching end.
 */
package br.com.ralvaza

/** Registry of in-flight core calls, counted per operation, so a cancel
 *  can tell whether a given operation is the only one running. */
class CloudOps {
    private val running = HashMap<CloudOp, Int>()

    @Synchronized fun begin(op: CloudOp) { running[op] = (running[op] ?: 0) + 1 }
    @Synchronized fun end(op: CloudOp) {
        // A missing entry counts as 1, so an unmatched end removes nothing instead of going
        // negative.
        val n = (running[op] ?: 1) - 1
        if (n <= 0) running.remove(op) else running[op] = n
    }

    /** Marks [op] cancelled, then calls [cancelCore] only if [op] is currently
     *  the ONLY operation running (checked and fired under this same
     *  monitor, so nothing can begin in between). Returns whether
     *  [cancelCore] ran. */
    @Synchronized fun cancel(op: CloudOp, cancelCore: () -> Unit): Boolean {
        op.markCancelled()
        // The map's size counts distinct operations, so one op begun twice still counts as the
        // sole one.
        val sole = running.size == 1 && running.containsKey(op)
        if (sole) cancelCore()
        return sole
    }
}
