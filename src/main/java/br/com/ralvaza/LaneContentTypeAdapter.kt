/*
 * Works like LaneKeyAdapter but for content types, so LazyListScope items can call it by index. A
 * null result is allowed.
 */
package br.com.ralvaza

/** Maps an item index to the content type of the item at that index. */
internal class LaneContentTypeAdapter<T> (
    
	
	private val contentType: (item: T) -> Any?,
	private val items: List<T>,
) : Function1<Int, Any?> {
	operator override fun
    invoke(index: Int) = contentType(items[index])
}
