/*
 * Grants a single process-wide claim.
 */
package br.com.ralvaza

/** Lets the reminder be asked at most once per process. */
object CloudReminderPrompt {
    private var asked = false

    /**
     * The lock stops two concurrent callers from both getting true.
     */
    @Synchronized
    fun claim(): Boolean {
        if (asked) return false
        asked = true
        return true
    }
}
