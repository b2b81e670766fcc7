/*
 * Key function that returns null for every item it is given.
 */
package br.com.ralvaza

object NullItemKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
