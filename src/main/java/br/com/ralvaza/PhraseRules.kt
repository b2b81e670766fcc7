/*
 * Checks the passphrase typed twice, on this device only. Both entries are NFC-composed and
 * trimmed, the first must reach MIN_CHARS code points, and then the two must match.
 */
package br.com.ralvaza

import java.text.Normalizer

/**
 * Regras locais do campo da frase: tamanho mínimo e conferência entre as duas digitações.
 *
 * Puro, sem Android.
 */
object PhraseRules {

    /** Mínimo de code points da frase normalizada. */
    const val MIN_CHARS = 12

    /** O que o campo oferece ao botão. */
    enum class Check { TooShort, Mismatch, Weak, Ok }

    /**
     * Compõe em NFC e corta os espaços das bordas, para que formas equivalentes da mesma letra
     * confiram como iguais.
     */
    fun normalize(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFC).trim()

    /**
     * Ordem: primeiro o tamanho da primeira frase, depois a conferência com a segunda, ambas
     * normalizadas.
     */
    fun check(first: String, second: String): Check {
        val n = normalize(first)
        // Counts code points, not UTF-16 units, so a character outside the BMP counts once: eleven
        // such characters are still TooShort even though length is 22.
        if (n.codePointCount(0, n.length) < MIN_CHARS) return Check.TooShort
        if (n != normalize(second)) return Check.Mismatch
        return Check.Ok
    }
}
