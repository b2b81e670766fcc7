/*
 * Adapts a per-item key function into an index lookup over items.
 */
package br.com.ralvaza

class ItemKeyAdapter(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
