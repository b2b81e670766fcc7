/*
 * Turns a per-item content-type function into a lookup by index; indexes outside items throw.
 */
package br.com.ralvaza

/** Tipo de conteúdo do item na posição dada. */
internal class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
