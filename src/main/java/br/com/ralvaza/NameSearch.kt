/*
 * Finds files and folders by name under a root folder and prepares the results for display. scan
 * walks the tree into NameEntry records keyed by the folded leaf name. match keeps the entries
 * whose key contains every folded query term and orders them. terms turns a query into folded
 * terms, and matching, highlighting and snippets all use it; ranges maps term hits back onto the
 * original text, and snippet uses the first range to trim a preview. owner and groups arrange
 * results by their containing package or folder.
 */
package br.com.ralvaza

import java.io.File
import java.nio.file.Files

/**
 * Filename-style fuzzy matching: case- and diacritic-insensitive, multiple
 * whitespace-separated tokens must all match (AND), and a quoted "phrase" is matched
 * as one contiguous substring.
 *
 * Entries come from a full-tree [scan] and are matched on their folded leaf name.
 *
 * Pure logic + plain [File] traversal only; JVM-testable.
 */
object NameSearch {

    /**
     * Where a result LIVES: the owning PACKAGE when it sits inside one, else the plain folder.
     */
    data class Owner(val name: String, val folder: String, val isPackage: Boolean)

    /**
     * Split [query] into quoted phrases and bare whitespace-separated terms, unfolded.
     * Blank pieces are dropped.
     */
    fun rawTerms(query: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var inPhrase = false
        /**
         * flush is called at every quote, at unquoted whitespace and at the end, so an unclosed
         * quote still yields its phrase; for example a "b c" d gives [a, b c, d].
         */
        fun flush() {
            val t = cur.toString().trim()
            if (t.isNotEmpty()) out.add(t)
            cur.setLength(0)
        }
        for (c in query) {
            when {
                // A straight quote and both curly quotes all toggle phrase mode, so a phrase may
                // open with one kind and close with another.
                c == '"' || c == '\u201C' || c == '\u201D' -> {
                    flush()
                    inPhrase = !inPhrase
                }
                c.isWhitespace() && !inPhrase -> flush()
                else -> cur.append(c)
            }
        }
        flush()
        return out
    }

    /** [rawTerms] folded for matching; terms that fold away to nothing are dropped. */
    fun terms(query: String): List<String> =
        rawTerms(query).map { LinkSuggest.fold(it) }.filter { it.isNotEmpty() }

    /**
     * The key is the folded text after the last '/', so folder names in the path never take part
     * in matching.
     */
    fun entry(path: String, isDir: Boolean): NameEntry =
        NameEntry(path, isDir, LinkSuggest.fold(path.substringAfterLast('/')))

    /**
     * Rank by BOUNDARY, not by mere presence: 0 when the name starts with [q], 1 when some
     * occurrence follows a non-letter-or-digit char, else 2.
     */
    private fun rank(k: String, q: String): Int {
        if (k.startsWith(q)) return 0
        // Index 0 is already handled by the prefix check, so the search starts at 1 and k[i - 1]
        // is always valid; for example "my-note" with "note" gives 1, and "keynote" gives 2.
        var i = k.indexOf(q, 1)
        while (i >= 0) {
            if (!k[i - 1].isLetterOrDigit()) return 1
            i = k.indexOf(q, i + 1)
        }
        return 2
    }

    fun match(entries: List<NameEntry>, query: String, limit: Int = 20): List<NameEntry> {
        val terms = terms(query)
        // A blank query, or one made only of quotes, returns nothing rather than every entry.
        if (terms.isEmpty()) return emptyList()
        return entries.asSequence()
            .filter { e -> terms.all { e.key.contains(it) } }
            .map { e -> rank(e.key, terms.first()) to e }
            .sortedWith(compareBy({ it.first }, { it.second.key.length }, { it.second.path.lowercase() }))
            .take(limit)
            .map { it.second }
            .toList()
    }

    /**
     * Split a result path into [Owner]. The FIRST segment among folders-above-the-leaf that is
     * a package owns the line, naming the package and the folder above the package. With none,
     * the leaf itself is named together with its parent folder.
     */
    fun owner(path: String): Owner {
        val segs = path.split('/')
        // The leaf is dropped, so it never counts as its own package; "a/p/x" gives Owner("p",
        // "a", true) when isPackage accepts p, and "x" alone gives Owner("x", "", false).
        val i = segs.dropLast(1).indexOfFirst { DisplayName.isPackage(it) }
        return if (i >= 0) Owner(segs[i], segs.take(i).joinToString("/"), true)
        else Owner(segs.last(), segs.dropLast(1).joinToString("/"), false)
    }

    /**
     * Group [hits] by [Hit.path], preserving first-seen order and each path's member order.
     */
    fun groups(hits: List<Hit>): List<Pair<String, List<Hit>>> = hits.groupBy { it.path }.toList()

    /**
     * Highlight ranges (inclusive) inside [text] for [query]. Computed against the FOLDED
     * string:  folding maps some chars ~1:1 and others 1:many (e.g. 'ß' -> "ss"), so a
     * folded index cannot be used to index `text` directly. We build a position map from
     * each folded char back to its source index, find term occurrences in folded space,
     * then convert back through the map — keeping offsets correct under any folding.
     * Overlapping or adjacent ranges are merged.
     */
    fun ranges(text: String, query: String): List<IntRange> {
        val terms = terms(query)
        if (terms.isEmpty() || text.isEmpty()) return emptyList()
        val folded = StringBuilder()
        val origin = ArrayList<Int>() // folded index -> source index
        for (i in text.indices) {
            // Each char is folded on its own, and every folded char records its source index; a
            // char that folds to two chars adds two entries for the same index, and one that folds
            // to nothing adds none.
            val f = LinkSuggest.fold(text[i].toString())
            for (j in f.indices) { folded.append(f[j]); origin.add(i) }
        }
        val raw = mutableListOf<IntRange>()
        for (t in terms) {
            var from = 0
            while (true) {
                val at = folded.indexOf(t, from)
                if (at < 0) break
                // Both ends are source indexes, so the range covers the whole source chars behind
                // the first and last folded chars.
                raw.add(origin[at]..origin[at + t.length - 1])
                // The search resumes after the match, so hits of one term never overlap; overlaps
                // between different terms are left to the merge below.
                from = at + t.length
            }
        }
        raw.sortBy { it.first }
        val merged = mutableListOf<IntRange>()
        for (r in raw) {
            val last = merged.lastOrNull()
            // Sorting by start lets one pass merge neighbours: 0..2 then 3..5 becomes 0..5, and
            // 0..4 then 2..3 stays 0..4.
            if (last != null && r.first <= last.last + 1) merged[merged.lastIndex] = last.first..maxOf(last.last, r.last)
            else merged.add(r)
        }
        return merged
    }

    /**
     * Body snippet with the FIRST match in view, for a content hit's preview row.
     *
     * Returns the trimmed line whole when the hit is already near the start, else cuts it to
     * begin shortly before the first match, prefixed with an ellipsis. No match returns the
     * trimmed line unchanged.
     */
    fun snippet(text: String, query: String, before: Int = 24): String {
        val t = text.trim()
        val first = ranges(t, query).firstOrNull() ?: return t
        // With before = 24, a match starting at index 32 or earlier shows the whole line.
        if (first.first <= before + 8) return t     // already in view from the start
        var start = first.first - before
        // A match at 40 gives start 16; a space at 20 moves the start to 21, but a space at or
        // past the match is ignored so the match stays visible.
        val sp = t.indexOf(' ', start).takeIf { it >= 0 }
        if (sp != null && sp < first.first) start = sp + 1   // a clean word edge, never mid-word
        // A cut landing on the LOW surrogate of a pair must skip it so no half character is shown.
        if (start < t.length && t[start].isLowSurrogate()) start++
        return "…" + t.substring(start)
    }

    /**
     * Walk [root] collecting every file and folder path relative to it (packages included as
     * entries). Dotfiles skipped; SYMLINKS skipped without following. Package interiors are
     * not descended into. Bounded by [max].
     */
    fun scan(root: File, max: Int = 20_000): List<NameEntry> {
        val out = ArrayList<NameEntry>()
        val stack = ArrayDeque<Pair<File, String>>()
        stack.addLast(root to "")
        // The stack is popped from its end, so the walk is depth-first; max is checked in both
        // loops, so the output never holds more than max entries.
        while (stack.isNotEmpty() && out.size < max) {
            val (dir, prefix) = stack.removeLast()
            // listFiles returns null for a non-folder or an unreadable one, and that folder is
            // skipped; the root itself is never listed.
            val children = dir.listFiles() ?: continue
            for (c in children) {
                if (c.name.startsWith(".")) continue
                if (Files.isSymbolicLink(c.toPath())) continue
                val rel = if (prefix.isEmpty()) c.name else "$prefix/${c.name}"
                val isDir = c.isDirectory
                out.add(entry(rel, isDir))
                if (out.size >= max) break
                // A package is treated as an opaque entry: its path is listed, its interior is not.
                if (isDir && !DisplayName.isPackage(c.name)) stack.addLast(c to rel)
            }
        }
        return out
    }
}
