/*
 * Maps a position to a content type by applying contentType to items[index]; invalid indices
 * throw.
 */
package br.com.ralvaza

/** Converte a posição de um item da busca no tipo de conteúdo desse item. */
class SearchScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
