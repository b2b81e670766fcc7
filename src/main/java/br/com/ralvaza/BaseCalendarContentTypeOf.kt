/*
 * Returns contentType applied to items[index], which may itself be null.
 */
package br.com.ralvaza

internal class BaseCalendarContentTypeOf(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
