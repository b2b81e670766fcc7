/*
 * Turns a per-card content-type function into an index-based lookup, which throws for indexes
 * outside items.
 */
package br.com.ralvaza

internal class ItemContentTypeFn(
    private val contentType: (TaskCard) -> Any?,
    private val items: List<TaskCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
