/*
 * Divides by 1024 up to five times, then multiplies back by 1000 as often, so 1536 becomes 1500;
 * counts under 1024 pass unchanged.
 */
package br.com.ralvaza

/**
 * Rescales a byte count so that rendering it in powers of 1000 shows the same figure as
 * rendering the original in powers of 1024.
 */
object CloudBytes {
    fun siEquivalent(bytes: Long): Long {
        if (bytes < 1024) return bytes
        var v = bytes.toDouble()
        var i = 0
        while (v >= 1024 && i < 5) { v /= 1024; i++ }
        return Math.round(v * Math.pow(1000.0, i.toDouble()))
    }
}
