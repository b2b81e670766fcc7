/*
 * Returns key applied to items[index]; an index outside the list throws.
 */
package br.com.ralvaza

internal class BaseCalendarNestedKeyOf(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
