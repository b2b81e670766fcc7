/*
 * Keeps a most-recent-first list of per-note caret and scroll positions, with every operation
 * returning a list instead of mutating the input. Entries are keyed by vault plus rel, and put
 * keeps one entry per key at the front, trimmed to a cap. rename and forget match by folder prefix
 * through under, so one folder operation reaches every note beneath it.
 */
package br.com.ralvaza

/**
 * Pure MRU position operations: the position-memory list as a pure data
 * transformation so open/rename/delete rules are unit-testable without Android.
 * Most-recently-opened first; put() moves a note to the front; cursor/scroll merge
 * per field so a scroll-only write keeps a known cursor.
 */
object PositionList {
    /**
     * One opened file. cursor = char offset of the caret; scroll = reader scroll
     * position. -1 = unknown.
     */
    data class Entry(val vault: String, val rel: String, val cursor: Int = -1, val scroll: Float = -1f)

    /** True when [e] is exactly [rel] under [vault], or nested beneath folder [rel]. */
    private fun under(e: Entry, vault: String, rel: String): Boolean =
        e.vault == vault && (e.rel == rel || e.rel.startsWith("$rel/"))

    /** Find the entry for [rel] in [vault], or null. */
    fun find(list: List<Entry>, vault: String, rel: String): Entry? =
        list.firstOrNull { it.vault == vault && it.rel == rel }

    /**
     * Move/insert [rel] to the front at cursor [cursor] and scroll [scroll]. A null
     * [cursor] / null [scroll] keeps the existing entry's value (or -1 when there is
     * none), but the note is still moved to the front. Each field merges independently
     * from the existing entry — a scroll-only write keeps the known cursor, a
     * cursor-only write keeps the known scroll. Capped at [max].
     */
    fun put(
        list: List<Entry>,
        vault: String,
        rel: String,
        cursor: Int?,
        scroll: Float?,
        max: Int,
    ): List<Entry> {
        val ex = find(list, vault, rel)
        // A null argument falls back to the existing value, then to -1; e.g. scroll-only
        // put(cursor=null, scroll=0.5) on an entry with cursor 12 stores cursor 12.
        val c = cursor ?: ex?.cursor ?: -1
        val s = scroll ?: ex?.scroll ?: -1f
        // Filtering out the old entry keeps each key once; take(max) drops the oldest tail, so max
        // 0 gives an empty list.
        return (listOf(Entry(vault, rel, c, s)) + list.filter { !(it.vault == vault && it.rel == rel) }).take(max)
    }

    /**
     * Rewrite [from] and everything under that folder to [to], in place; entries
     * already at or under [to] are dropped.
     */
    fun rename(list: List<Entry>, vault: String, from: String, to: String): List<Entry> {
        if (from == to) return list
        // Clearing entries at or under the target first keeps renamed paths from colliding; under
        // matches "$rel/", so "a" never catches "ab".
        val kept = list.filter { !under(it, vault, to) }
        // The suffix after from is kept; e.g. from "a" to "b" turns "a/x.md" into "b" + "/x.md" =
        // "b/x.md".
        val renamed = kept.map { e -> if (under(e, vault, from)) e.copy(rel = to + e.rel.substring(from.length)) else e }
        return renamed
    }

    /** Drop [rel] and everything under that folder (a deleted note/folder has no position). */
    fun forget(list: List<Entry>, vault: String, rel: String): List<Entry> =
        list.filterNot { under(it, vault, rel) }
}
