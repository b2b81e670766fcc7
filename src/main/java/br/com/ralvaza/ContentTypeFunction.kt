/*
 * Reads the item at the index from the captured list and returns its content type, which may be
 * null.
 */
package br.com.ralvaza

/** Adapta a função de tipo de conteúdo por item a uma função por índice da lista. */
class ContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
