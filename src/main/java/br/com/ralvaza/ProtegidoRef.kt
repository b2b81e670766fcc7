/*
 * Wraps a NoteSessions instance as a plain (String) -> String function.
 */
package br.com.ralvaza

/** Referência tipada ao método NoteSessions.current (para guardar a função). */
internal class ProtegidoRef(
    private val holder: NoteSessions,
) : (String) -> String {
    /**
     * Delegates on every call; a deleted note gives "", so nothing stays protected for it.
     */
    override fun invoke(original: String): String = holder.current(original) ?: ""
}
