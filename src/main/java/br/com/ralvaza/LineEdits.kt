/*
 * Computes character edits that turn old text into new. Both texts are split into lines that keep
 * their newlines, and the shared ends are trimmed. An LCS over the middle yields matching line
 * pairs, and each gap between matches is narrowed by TextDiff.between into one edit. The edits are
 * in ascending start order against old, which map relies on to move a position and apply relies on
 * to replay them back to front.
 */
package br.com.ralvaza

object LineEdits {

    data class Edit(val start: Int, val end: Int, val text: String)

    /**
     * This caps the m*n LCS table cells. Past it, or when either middle is empty, no pairs are
     * found and the whole middle becomes one edit.
     */
    const val MAX_CELLS = 2_000_000L

    // Splits into lines, each keeping its trailing '\n'
    private fun lines(s: String): List<String> {
        val out = ArrayList<String>()
        var i = 0
        while (i < s.length) {
            val j = s.indexOf('\n', i)
            // The last line lacks '\n' when the text doesn't end in one, and an empty string gives
            // no lines.
            val end = if (j < 0) s.length else j + 1
            out.add(s.substring(i, end))
            i = end
        }
        return out
    }

    fun between(old: String, new: String): List<Edit> {
        if (old == new) return emptyList()
        val a = lines(old); val b = lines(new)
        var p = 0
        while (p < a.size && p < b.size && a[p] == b[p]) p++
        var s = 0
        while (s < a.size - p && s < b.size - p && a[a.size - 1 - s] == b[b.size - 1 - s]) s++
        val m = a.size - p - s; val n = b.size - p - s
        // Pairs of matching line indices (old, new), ending with a sentinel at the common suffix
        val pairs = ArrayList<Pair<Int, Int>>()
        if (m > 0 && n > 0 && m.toLong() * n <= MAX_CELLS) {
            val dp = Array(m + 1) { IntArray(n + 1) }
            for (i in m - 1 downTo 0) for (j in n - 1 downTo 0) {
                dp[i][j] = if (a[p + i] == b[p + j]) dp[i + 1][j + 1] + 1 else maxOf(dp[i + 1][j], dp[i][j + 1])
            }
            var x = 0; var y = 0
            while (x < m && y < n) {
                if (a[p + x] == b[p + y]) { pairs.add((p + x) to (p + y)); x++; y++; continue }
                if (dp[x + 1][y] >= dp[x][y + 1]) x++ else y++
            }
        }
        // The sentinel closes the final gap between the last match and the common suffix.
        pairs.add(a.size - s to b.size - s)
        val oStarts = startsOf(a); val nStarts = startsOf(b)
        val edits = ArrayList<Edit>()
        var la = p; var lb = p
        for ((ai, bi) in pairs) {
            // A gap exists only when lines were skipped on either side since the previous match.
            if (ai > la || bi > lb) {
                val oldSeg = old.substring(oStarts[la], oStarts[ai])
                val newSeg = new.substring(nStarts[lb], nStarts[bi])
                val cd = TextDiff.between(oldSeg, newSeg)
                // Offsets from TextDiff are local to the segments, so they are shifted by the
                // segment's start in old.
                edits.add(Edit(oStarts[la] + cd.start, oStarts[la] + cd.oldEnd, newSeg.substring(cd.start, cd.newEnd)))
            }
            la = ai + 1; lb = bi + 1
        }
        return edits
    }

    // Character offset of each line start, plus the total length at the end
    private fun startsOf(a: List<String>): IntArray {
        // For example, ["ab\n", "c"] gives [0, 3, 4].
        val r = IntArray(a.size + 1); for (i in a.indices) r[i + 1] = r[i] + a[i].length; return r
    }

    fun map(edits: List<Edit>, pos: Int): Int {
        var delta = 0
        for (e in edits) {
            // Edits are sorted by start, so no later edit can affect a position before this one.
            if (pos < e.start) break
            // Inside a replaced range, pos is clamped into the inserted text. A pure insertion at
            // pos is skipped here, so pos lands after it.
            if (pos < e.end || (pos == e.start && e.start != e.end)) {
                // For edit (2, 5, "xy") and pos 4, the result is 2 + 0 + min(2, 2) = 4.
                return e.start + delta + minOf(pos - e.start, e.text.length)
            }
            delta += e.text.length - (e.end - e.start)
        }
        return pos + delta
    }

    fun apply(old: String, edits: List<Edit>): String {
        val builder = StringBuilder(old)
        // Going in reverse keeps earlier offsets valid, since each replace shifts only the text
        // after it.
        for (e in edits.asReversed()) builder.replace(e.start, e.end, e.text)
        return builder.toString()
    }
}
