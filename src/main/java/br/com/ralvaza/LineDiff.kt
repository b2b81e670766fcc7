/*
 * Compares two texts line by line and reports which line indices on each side fall outside a
 * longest common subsequence. lines turns text into a list, and changed trims the shared ends and
 * then runs an LCS table over the middle, or marks the whole middle once the table would exceed
 * cap cells.
 */
package br.com.ralvaza

object LineDiff {

    fun lines(text: String): List<String> {
        // An empty text has no lines, and a trailing newline adds no empty last line, so "a\nb\n"
        // gives [a, b].
        if (text.isEmpty()) return emptyList()
        val parts = text.replace("\r\n", "\n").split('\n')
        return if (parts.last().isEmpty()) parts.dropLast(1) else parts
    }

    data class Marks(val changedA: Set<Int>, val changedB: Set<Int>) {
        val same: Boolean get() = changedA.isEmpty() && changedB.isEmpty()
        /** Linhas do primeiro texto que não estão no segundo. */
        val removed: Set<Int> get() = changedA
        /** Linhas do segundo texto que não estão no primeiro. */
        val added: Set<Int> get() = changedB
    }

    /** As marcas de [a] (removidas) contra [b] (acrescentadas). */
    fun marks(a: List<String>, b: List<String>): Marks = changed(a, b)

    fun changed(a: List<String>, b: List<String>, cap: Long = 1_000_000): Marks {
        // Skip the common prefix and suffix
        var p = 0
        while (p < a.size && p < b.size && a[p] == b[p]) p++
        var s = 0
        // The suffix scan is bounded by what remains after the prefix, so the two scans never
        // overlap.
        while (s < a.size - p && s < b.size - p && a[a.size - 1 - s] == b[b.size - 1 - s]) s++
        val m = a.size - p - s
        val n = b.size - p - s
        val ca = HashSet<Int>()
        val cb = HashSet<Int>()
        // Too large for the LCS table: mark the whole middle as changed
        if (m.toLong() * n > cap) {
            for (k in p until (p + m)) ca.add(k)
            for (k in p until (p + n)) cb.add(k)
            return Marks(ca, cb)
        }
        // LCS lengths of the suffixes of the middle parts
        val dp = Array(m + 1) { IntArray(n + 1) }
        // dp[i][j] is the LCS length of a's middle from i and b's middle from j; row m and column
        // n stay zero.
        for (i in m - 1 downTo 0) for (j in n - 1 downTo 0) {
            dp[i][j] = if (a[p + i] == b[p + j]) dp[i + 1][j + 1] + 1 else maxOf(dp[i + 1][j], dp[i][j + 1])
        }
        var i = 0; var j = 0
        while (i < m && j < n) {
            if (a[p + i] == b[p + j]) { i++; j++; continue }
            // On a tie the old line is marked, and the stored indices are positions in the full
            // lists.
            if (dp[i + 1][j] >= dp[i][j + 1]) ca.add(p + i++) else cb.add(p + j++)
        }
        while (i < m) ca.add(p + i++)
        while (j < n) cb.add(p + j++)
        return Marks(ca, cb)
    }
}
