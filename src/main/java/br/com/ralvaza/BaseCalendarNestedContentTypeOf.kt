/*
 * Returns contentType applied to items[index]; the result may be null.
 */
package br.com.ralvaza

internal class BaseCalendarNestedContentTypeOf(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
