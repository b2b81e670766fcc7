/*
 * Content-type function that ignores its item and always returns null.
 */
package br.com.ralvaza

/** Tipo de conteúdo padrão dos itens da busca: nenhum. */
object SearchScreenNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
