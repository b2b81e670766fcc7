/*
 * Filters the given name entries against query q by delegating to NameSearch.match.
 */
package br.com.ralvaza

internal class NameMatch(
    private val lista: List<br.com.ralvaza.NameEntry>,
    private val q: String,
) {
    operator fun invoke(): List<br.com.ralvaza.NameEntry> =
        br.com.ralvaza.NameSearch.match(lista, q)
}
