/*
 * Turns a per-card key function into an index-based lookup over items.
 */
package br.com.ralvaza

internal class ItemKeyFn(
    private val key: (TaskCard) -> Any,
    private val items: List<TaskCard>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
