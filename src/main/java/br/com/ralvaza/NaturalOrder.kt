/*
 * Compares strings the way people sort file names: letters case-insensitively and digit runs by
 * numeric value, with a raw compareTo tiebreak. Strings that differ only in case or leading zeros
 * still get a fixed order.
 */
package br.com.ralvaza

import java.util.Comparator

// Ordenação numérica-natural: maiúscula≡minúscula no texto, blocos de dígito
// comparados por valor (zeros à esquerda ignorados); empate total cai para a
// comparação crua, determinística.
object NaturalOrder : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            val ca = a[i]
            val cb = b[j]
            if (ca.isDigit() && cb.isDigit()) {
                var ei = i
                while (ei < a.length && a[ei].isDigit()) ei++
                var ej = j
                while (ej < b.length && b[ej].isDigit()) ej++
                val na = a.substring(i, ei).trimStart('0')
                val nb = b.substring(j, ej).trimStart('0')
                // With zeros stripped, a longer run is a larger number: "file10" against "file9"
                // returns 1. Equal lengths fall to compareTo, which is numeric order for digits.
                if (na.length != nb.length) return na.length - nb.length
                val c = na.compareTo(nb)
                if (c != 0) return c
                i = ei
                j = ej
                continue
            }
            val c = ca.lowercaseChar().compareTo(cb.lowercaseChar())
            if (c != 0) return c
            i++
            j++
        }
        // Otherwise the side with more left over sorts later. "a01" and "a1" end together with
        // equal values, so raw compareTo puts "a01" first.
        val rest = (a.length - i) - (b.length - j)
        return if (rest == 0) a.compareTo(b) else rest
    }
}
