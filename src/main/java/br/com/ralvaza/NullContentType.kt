/*
 * Content-type function that maps every item to null.
 */
package br.com.ralvaza

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
