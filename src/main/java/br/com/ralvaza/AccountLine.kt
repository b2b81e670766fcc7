/*
 * The interface is sealed, so an exhaustive when over AccountLine must handle every status below.
 */
package br.com.ralvaza

/** Estado da conta exibido como linha de status; os estados com prazo guardam a data. */
sealed interface AccountLine {
    /**
     * States without dates are singletons.
     */
    data object Active : AccountLine
    data object Awaiting : AccountLine
    data class Trial(val until: Long) : AccountLine
    data class Grace(val until: Long) : AccountLine
    data class ReadOnly(val purgeAt: Long) : AccountLine
}
