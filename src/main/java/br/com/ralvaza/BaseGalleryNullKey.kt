/*
 * Maps every item, null included, to null and ignores its argument.
 */
package br.com.ralvaza

internal object BaseGalleryNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
