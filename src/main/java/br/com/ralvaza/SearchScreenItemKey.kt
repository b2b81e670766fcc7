/*
 * Maps a list position to a key by passing items[index] to key; an out-of-range index throws.
 */
package br.com.ralvaza

/** Converte a posição de um item da busca na chave desse item. */
class SearchScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
