/*
 * A single shared function that maps any input to null.
 */
package br.com.ralvaza

/** Função padrão que devolve null para qualquer item. */
object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
