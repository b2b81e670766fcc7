/*
 * Content-type lambda that yields null for every item, whatever its argument.
 */
package br.com.ralvaza

object SearchItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
