/*
 * Gates cloud sync on a fixed set of consents, and a list of the wrong length never passes.
 */
package br.com.ralvaza

/**
 * Os 4 consentimentos que liberam a sincronização em nuvem.
 * Exige TODOS — nenhum sozinho libera nada.
 */
object CloudTerms {
    const val VERSION = "3"
    const val COUNT = 4

    /** Libera quando TODOS os COUNT itens foram aceitos. */
    fun accepted(checks: List<Boolean>): Boolean = checks.size == COUNT && checks.all { it }
}
