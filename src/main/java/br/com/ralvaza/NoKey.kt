/*
 * Default item content-type function; it ignores its argument and returns null.
 */
package br.com.ralvaza

// Tipo de conteúdo padrão dos itens: sempre null.
internal object NoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
