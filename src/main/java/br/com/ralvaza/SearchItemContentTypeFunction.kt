/*
 * Turns a per-item content-type lambda into an index lookup in items.
 */
package br.com.ralvaza

class SearchItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
