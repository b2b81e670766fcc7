/*
 * Finds the single changed span between two strings by trimming their shared prefix and suffix.
 */
package br.com.ralvaza

/**
 * Minimal single-span diff between two strings (common prefix + common suffix).
 */
data class TextDiff(val start: Int, val oldEnd: Int, val newEnd: Int) {
    companion object {
        /**
         * Example: "abcd" to "abXd" keeps prefix 2 and suffix 1, giving TextDiff(2, 3, 3).
         */
        fun between(old: CharSequence, new: CharSequence): TextDiff {
            var p = 0
            while (p < old.length && p < new.length && old[p] == new[p]) p++
            // Don't split a surrogate pair (e.g. emoji): step the shared prefix back if it cut
            // between a high and low unit.
            if (p > 0 && Character.isHighSurrogate(old[p - 1])) p--

            var s = 0
            // The suffix is capped at each length minus the prefix, so the two never overlap: "aa"
            // to "aaa" gives TextDiff(2, 2, 3).
            while (s < old.length - p && s < new.length - p &&
                old[old.length - 1 - s] == new[new.length - 1 - s]
            ) s++
            // Same for the suffix: don't leave a dangling low surrogate at its start.
            if (s > 0 && Character.isLowSurrogate(old[old.length - s])) s--

            return TextDiff(p, old.length - s, new.length - s)
        }
    }
}
