/*
 * Default item content-type function; it ignores its argument and returns null.
 */
package br.com.ralvaza

// Tipo de conteúdo padrão dos itens: sempre null.
internal object NoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
