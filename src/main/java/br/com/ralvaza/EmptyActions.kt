/*
 * Maps a query to a cleaned note name, or null when nothing remains.
 */
package br.com.ralvaza

object EmptyActions {
    /**
     * O nome que a query define depois de NoteName.clean, ou null se
     * a limpeza a deixa vazia.
     */
    fun noteNameFor(query: String): String? = NoteName.clean(query).ifEmpty { null }
}
