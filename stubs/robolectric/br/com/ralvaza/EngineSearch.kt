// Stand-in for the app's native engine library (ralvaza_mobile), which isn't part of this source:
// full-text search, tags, link resolution, backlinks, connections and link headings.
package br.com.ralvaza

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate
import java.time.ZoneId

/** A link written in a note. */
internal class NoteLink(
    val line: Int,
    val target: String,
    val heading: String,
    val alias: String,
    val embed: Boolean,
    val wiki: Boolean,
)

internal object Links {
    private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")

    /** The wikilinks, embeds and Markdown links to vault files in [text]. */
    fun of(text: String): List<NoteLink> {
        val lines = Md.lines(text)
        val code = Md.codeLines(lines)
        val out = ArrayList<NoteLink>()
        for (i in lines.indices) {
            if (code[i] || lines[i].indexOf('[') < 0) continue
            val l = Md.noCode(lines[i])
            for (m in Md.WIKI.findAll(l)) {
                out.add(NoteLink(i, m.groupValues[2].trim(), m.groupValues[3].removePrefix("#"),
                    m.groupValues[4], m.groupValues[1] == "!", true))
            }
            for (m in Md.MDLINK.findAll(l)) {
                val dest = m.groupValues[3].removeSurrounding("<", ">")
                if (SCHEME.containsMatchIn(dest) || dest.startsWith("#")) continue
                val path = runCatching { java.net.URLDecoder.decode(dest.substringBefore('#').replace("+", "%2B"), "UTF-8") }
                    .getOrDefault(dest.substringBefore('#'))
                out.add(NoteLink(i, path, dest.substringAfter('#', ""), m.groupValues[2],
                    m.groupValues[1] == "!", false))
            }
        }
        return out
    }

    /** `a/./b/../c` as `a/c`; null when it climbs above the root. */
    fun normalize(path: String): String? {
        val out = ArrayList<String>()
        for (s in path.split('/')) when (s) {
            "", "." -> {}
            ".." -> if (out.isEmpty()) return null else out.removeAt(out.size - 1)
            else -> out.add(s)
        }
        return out.joinToString("/")
    }

    /** Lookup tables of the vault's files by lower-case name and by lower-case note stem. */
    class Index(v: EngineVault) {
        val all: List<String> = v.files().map { v.rel(it) }
        private val set = all.toHashSet()
        private val byName = all.groupBy { it.substringAfterLast('/').lowercase() }
        private val byStem = all.filter { Md.isNote(it) && !Md.inPackage(it) }.groupBy { Md.stem(it).lowercase() }

        fun exists(p: String) = p in set

        private fun pick(list: List<String>?, fromDir: String): String? {
            if (list.isNullOrEmpty()) return null
            return list.firstOrNull { it.substringBeforeLast('/', "") == fromDir }
                ?: list.minWith(compareBy({ it.count { c -> c == '/' } }, { it }))
        }

        /** The vault path a link [target] written in [from] leads to, or null. */
        fun resolve(from: String, target: String, wiki: Boolean): String? {
            val t = target.trim()
            if (t.isEmpty()) return from
            val fromDir = from.substringBeforeLast('/', "")
            val hasExt = Md.ext(t).isNotEmpty() && !t.endsWith(".")
            val rel = normalize(if (fromDir.isEmpty()) t else "$fromDir/$t")
            val abs = normalize(t)
            for (c in listOfNotNull(rel, abs)) {
                if (exists(c)) return c
                if (exists("$c.md")) return "$c.md"
            }
            if (!wiki && t.contains('/')) return null
            val name = t.substringAfterLast('/').lowercase()
            if (hasExt) pick(byName[name], fromDir)?.let { return it }
            return pick(byStem[name], fromDir)
        }
    }

    /** Where a link to a note that does not exist would create it. */
    fun missingPath(from: String, target: String): String {
        val fromDir = from.substringBeforeLast('/', "")
        val t = target.trim()
        val p = if (t.contains('/')) normalize(t) ?: t else if (fromDir.isEmpty()) t else "$fromDir/$t"
        return if (Md.ext(p).isEmpty()) "$p.md" else p
    }
}

internal object EngineSearch {
    // ---- search ----

    private val TERMS = Regex("[\"“”]([^\"“”]*)[\"“”]|(\\S+)")

    fun terms(query: String): List<String> =
        TERMS.findAll(query).map { Md.fold((it.groups[1]?.value ?: it.groups[2]?.value ?: "").trim()) }
            .filter { it.isNotEmpty() }.toList()

    fun search(v: EngineVault, query: String, filters: JSONObject, limit: Int): String {
        val terms = terms(query)
        val out = JSONArray()
        if (terms.isEmpty()) return out.toString()
        val folder = filters.optString("folder").trim('/')
        val tag = filters.optString("tag").removePrefix("#").lowercase()
        val since = filters.optString("since").let { s -> runCatching { LocalDate.parse(s) }.getOrNull() }
        val kind = filters.optString("kind").lowercase()
        val sinceMs = since?.atStartOfDay(ZoneId.systemDefault())?.toInstant()?.toEpochMilli() ?: 0L
        class Found(val path: String, val byName: Boolean, val mtime: Long, val hits: List<Pair<Int, String>>)
        val found = ArrayList<Found>()
        for (f in v.files()) {
            val rel = v.rel(f)
            val ext = Md.ext(rel)
            if (ext != "md" && ext != "markdown" && ext != "txt") continue
            if (folder.isNotEmpty() && !rel.startsWith("$folder/")) continue
            if (f.lastModified() < sinceMs) continue
            val daily = rel.substringBeforeLast('/', "") == v.dailyFolder &&
                runCatching { LocalDate.parse(Md.stem(rel)) }.isSuccess
            when (kind) {
                "note" -> if (daily || Md.inPackage(rel)) continue
                "daily" -> if (!daily) continue
                "package" -> if (!Md.inPackage(rel)) continue
            }
            val text = runCatching { v.text(f) }.getOrNull() ?: continue
            if (tag.isNotEmpty() && Md.tags(text).none { it.lowercase() == tag || it.lowercase().startsWith("$tag/") }) continue
            val name = Md.fold(f.name)
            val folded = Md.fold(text)
            if (!terms.all { folded.contains(it) || name.contains(it) }) continue
            val hits = ArrayList<Pair<Int, String>>()
            Md.lines(text).forEachIndexed { i, l ->
                val fl = Md.fold(l)
                if (terms.any { fl.contains(it) }) hits.add(i + 1 to l.trim())
            }
            val byName = terms.all { name.contains(it) }
            if (hits.isEmpty()) hits.add(0 to Md.stem(f.name))
            found.add(Found(rel, byName, f.lastModified(), hits))
        }
        found.sortWith(compareByDescending<Found> { it.byName }.thenByDescending { it.mtime })
        for (fd in found) for ((line, text) in fd.hits) {
            if (out.length() >= limit) return out.toString()
            out.put(JSONObject().put("path", fd.path).put("line", line).put("text", text))
        }
        return out.toString()
    }

    // ---- tags ----

    /** Every note with its tags. */
    private fun noteTags(v: EngineVault): List<Pair<String, List<String>>> =
        v.notes().mapNotNull { rel -> runCatching { rel to Md.tags(v.text(rel)) }.getOrNull() }

    fun tagTree(v: EngineVault): String {
        class Node(val name: String, val full: String) {
            val children = sortedMapOf<String, Node>()
            val notes = HashSet<String>()
            val own = HashSet<String>()
        }
        val root = Node("", "")
        for ((rel, tags) in noteTags(v)) for (t in tags) {
            var n = root
            val parts = t.split('/').filter { it.isNotEmpty() }
            parts.forEachIndexed { i, p ->
                val full = if (n === root) p else n.full + "/" + p
                n = n.children.getOrPut(p.lowercase()) { Node(p, full) }
                n.notes.add(rel)
                if (i == parts.size - 1) n.own.add(rel)
            }
        }
        fun json(n: Node): JSONArray {
            val a = JSONArray()
            for (c in n.children.values) {
                val o = JSONObject().put("name", c.name).put("full", c.full)
                    .put("notes", c.notes.size).put("own", c.own.size)
                if (c.children.isNotEmpty()) o.put("children", json(c))
                a.put(o)
            }
            return a
        }
        return json(root).toString()
    }

    fun tagNotes(v: EngineVault, tag: String): String {
        val t = tag.removePrefix("#").trim('/').lowercase()
        val a = JSONArray()
        for ((rel, tags) in noteTags(v)) {
            if (tags.none { it.lowercase() == t || it.lowercase().startsWith("$t/") }) continue
            val title = Md.title(v.text(rel)).ifEmpty { Md.stem(rel) }
            a.put(JSONObject().put("path", rel).put("title", title))
        }
        return a.toString()
    }

    // ---- links ----

    /** The notes whose links lead to [rel], the most recently changed first, with the linking line. */
    private fun linking(v: EngineVault, rel: String): List<Pair<String, String>> {
        val idx = Links.Index(v)
        val out = ArrayList<Triple<String, Long, String>>()
        for (n in idx.all) {
            if (n == rel || !Md.isNote(n)) continue
            val f = v.file(n)
            val text = runCatching { v.text(f) }.getOrNull() ?: continue
            val lines = Md.lines(text)
            val l = Links.of(text).firstOrNull { idx.resolve(n, it.target, it.wiki) == rel } ?: continue
            out.add(Triple(n, f.lastModified(), lines[l.line].trim()))
        }
        return out.sortedByDescending { it.second }.map { it.first to it.third }
    }

    fun backlinks(v: EngineVault, rel: String): String = JSONArray(linking(v, rel).map { it.first }).toString()

    fun connections(v: EngineVault, rel: String): String {
        val text = v.text(rel)
        val idx = Links.Index(v)
        val back = JSONArray()
        for ((p, snippet) in linking(v, rel)) {
            back.put(JSONObject().put("path", p).put("title", Md.title(v.text(p))).put("snippet", snippet))
        }
        val out = JSONArray()
        val seen = HashSet<String>()
        for (l in Links.of(text)) {
            if (l.target.isEmpty()) continue
            val p = idx.resolve(rel, l.target, l.wiki) ?: ""
            if (!seen.add(p.ifEmpty { "?" + l.target })) continue
            val o = JSONObject().put("path", p).put("target", l.target)
            if (p.isNotEmpty() && Md.isNote(p)) {
                val t = runCatching { Md.title(v.text(p)) }.getOrDefault("")
                if (t.isNotEmpty()) o.put("title", t)
            }
            out.put(o)
        }
        val outline = JSONArray()
        for ((line, level, t) in Md.headings(text)) {
            outline.put(JSONObject().put("level", level).put("text", t).put("line", line))
        }
        return JSONObject().put("backlinks", back).put("outgoing", out)
            .put("tags", JSONArray(Md.tags(text))).put("outline", outline).toString()
    }

    fun linkHeadings(v: EngineVault, from: String, target: String): String {
        val p = Links.Index(v).resolve(from, target, true) ?: return "[]"
        if (!Md.isNote(p)) return "[]"
        val a = JSONArray()
        val text = runCatching { v.text(p) }.getOrNull() ?: return "[]"
        for ((_, level, t) in Md.headings(text)) a.put(JSONObject().put("level", level).put("text", t))
        return a.toString()
    }
}
