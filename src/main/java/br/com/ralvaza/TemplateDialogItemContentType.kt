/*
 * Looks up items[index] and returns whatever contentType gives for it; the index must lie within
 * items.
 */
package br.com.ralvaza

/** Converte a posição de um item do diálogo de templates no tipo de conteúdo desse item. */
class TemplateDialogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
