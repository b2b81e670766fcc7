/*
 * Adapts a per-item content-type function into an index lookup over items.
 */
package br.com.ralvaza

class ItemContentTypeAdapter(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
