/*
 * Maps a list index to its trash file, then applies the caller's key function.
 */
package br.com.ralvaza

internal class CloudTrashItemKey(
	private val key: (CloudTrashFile) -> Any,
	private val items: List<CloudTrashFile>
): (Int) -> Any {
	override fun invoke(index: Int): Any {
		return key.invoke(items.get(index));
	}
}
