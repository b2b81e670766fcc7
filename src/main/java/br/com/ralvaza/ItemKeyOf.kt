/*
 * Turns a per-item key function into a lookup by list index.
 */
package br.com.ralvaza

/** Chave do item na posição dada. */
internal class ItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
