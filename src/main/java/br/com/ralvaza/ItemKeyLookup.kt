/*
 * Maps a list index to the key that key computes for that item.
 */
package br.com.ralvaza

class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }

}
