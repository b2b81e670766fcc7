/*
 * Paints search matches in an Editable with FindMark background spans. mark always clears earlier
 * FindMark spans first. It then paints at most TETO matches, colouring the current one with active
 * and the rest with others.
 */
package br.com.ralvaza

import android.text.Editable
import android.text.Spanned

object FindHighlight {
    /** Teto de ocorrencias pintadas de uma vez. Cada span vira um objeto no Spannable, e o custo e
     * proporcional ao total. */
    private const val TETO = 1_000

    fun clear(e: Editable) {
        val spans = e.getSpans(0, e.length, FindMark::class.java)
        spans.forEach { e.removeSpan(it) }
    }

    /**
     * Pinta so uma janela em volta da atual. As demais ficam so na lista de posicoes, nao no Spannable.
     */
    fun mark(
        e: Editable,
        starts: List<Int>,
        length: Int,
        current: Int,
        others: Int,
        active: Int
    ) {
        clear(e)
        if (length == 0 || starts.isEmpty()) return
        // With 5000 matches and current 3000, the window is 2500 until 3500. Current 100 gives a
        // start of 0. With fewer than TETO matches, the start is always 0.
        val ini = (current - TETO / 2).coerceIn(0, maxOf(0, starts.size - TETO))
        val fim = minOf(starts.size, ini + TETO)
        for (k in ini until fim) {
            val s = starts[k]
            val f = s + length
            if (f > e.length) break // posicoes obsoletas: o texto ficou mais curto desde a busca
            e.setSpan(FindMark(if (k == current) active else others), s, f, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
