/*
 * Turns a per-item key lambda into an index-based one via items[index].
 */
package br.com.ralvaza

class SearchItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
