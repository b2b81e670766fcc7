/*
 * Turns a per-item key function into the index-based key callback that LazyListScope items
 * expects.
 */
package br.com.ralvaza

/** Maps an item index to the key of the item at that index. */
internal class LaneKeyAdapter<T> (
    
	
	private val key: (item: T) -> Any,
	private val items: List<T>,
) : Function1<Int, Any> {
	operator override fun
    /**
     * The index must be within items, or the list lookup throws.
     */
    invoke(index: Int) = key(items[index])
}
