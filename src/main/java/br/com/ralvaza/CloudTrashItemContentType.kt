/*
 * Maps a list index to its trash file and returns whatever the supplied content-type function
 * gives, possibly null.
 */
package br.com.ralvaza

internal class CloudTrashItemContentType(
	private val contentType: (CloudTrashFile) -> Any?,
	private val items: List<CloudTrashFile>
): (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		return contentType.invoke(items.get(index));
	}
}
