/*
 * Shapes small pieces of interface text: midSentence changes only the first character using the
 * given locale, and justNow compares elapsed milliseconds against a fixed threshold.
 */
package br.com.ralvaza

import java.util.Locale

/**
 * Utilitários para texto de interface montado à mão.
 */
object UiText {

    /**
     * Corte entre "Agora" e o momento exato.
     */
    const val JUST_NOW_MS = 60_000L

    /**
     * Baixa a primeira letra para o trecho entrar no meio de uma frase
     * (`"Agendado"→"agendado"`, `"MyFile"→"myFile"`, `"Conexão Perdida"→"conexão Perdida"`).
     */
    fun midSentence(s: CharSequence, locale: Locale = Locale.getDefault()): String {
        val text = s.toString()
        if (text.isEmpty()) return text
        // Char.lowercase returns a String because some characters lowercase to more than one char.
        return text.first().lowercase(locale) + text.substring(1)
    }

    /**
     * É um momento de menos de [JUST_NOW_MS] atrás? Um carimbo no futuro também conta.
     */
    fun justNow(whenMs: Long, nowMs: Long): Boolean {
        return nowMs - whenMs < JUST_NOW_MS
    }
}
