/*
 * Looks up a note's current session by path; null passes through.
 */
package br.com.ralvaza

/** Sessão atual de uma nota. */
internal class CurrentSessionRef(private val sessions: NoteSessions) : (String) -> String? {
    override fun invoke(path: String): String? = sessions.current(path)
}
