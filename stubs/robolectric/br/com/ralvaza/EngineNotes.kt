// Stand-in for the app's native engine library (ralvaza_mobile), which isn't part of this source:
// reading and writing notes, the three-way merge, folders, the trash, daily notes, captures and
// attachments.
package br.com.ralvaza

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID

internal object EngineNotes {
    /** Larger notes are refused by noteRead. */
    private const val MAX_NOTE = 8L * 1024 * 1024

    // ---- reading and writing ----

    fun read(v: EngineVault, rel: String): String {
        val f = v.existing(rel)
        if (f.isDirectory) throw EngineError("cannot-read")
        if (f.length() > MAX_NOTE) return JSONObject().put("error", "too-large").put("size", f.length()).toString()
        var t = v.text(f)
        val o = JSONObject()
        if (t.startsWith("\uFEFF")) { t = t.substring(1); o.put("bom", true) }
        if (t.contains("\r\n")) { t = t.replace("\r\n", "\n"); o.put("eol", "crlf") }
        return o.put("text", t).put("mtime", f.lastModified()).put("size", f.length()).toString()
    }

    /** The text as it goes to disk, in the form [meta] (from noteRead) describes. */
    private fun onDisk(text: String, meta: String): String {
        val m = runCatching { Io.obj(meta) }.getOrElse { JSONObject() }
        var t = text
        if (m.optString("eol") == "crlf") t = t.replace("\r\n", "\n").replace("\n", "\r\n")
        if (m.optBoolean("bom")) t = "\uFEFF" + t
        return t
    }

    /** The disk text in the editor's form (no BOM, LF). */
    private fun fromDisk(t: String): String = t.removePrefix("\uFEFF").replace("\r\n", "\n")

    fun write(v: EngineVault, rel: String, text: ByteArray, meta: String) {
        v.write(rel, onDisk(String(text, Charsets.UTF_8), meta))
    }

    fun writeBase(v: EngineVault, rel: String, textB: ByteArray, baseB: ByteArray?, meta: String): String {
        val text = String(textB, Charsets.UTF_8)
        val f = v.file(rel)
        synchronized(v) {
            if (baseB == null || !f.isFile) {
                v.write(rel, onDisk(text, meta))
                return JSONObject().put("outcome", "written").toString()
            }
            val base = String(baseB, Charsets.UTF_8)
            val disk = fromDisk(v.text(f))
            if (disk == base || disk == text) {
                if (disk != text) v.write(rel, onDisk(text, meta))
                return JSONObject().put("outcome", "written").toString()
            }
            val merged = merge3(base, text, disk)
            if (merged != null) {
                v.write(rel, onDisk(merged, meta))
                return JSONObject().put("outcome", "merged").put("text", merged).toString()
            }
            val copy = v.conflictCopy(f, f.readBytes())
            v.write(rel, onDisk(text, meta))
            return JSONObject().put("outcome", "conflict").put("copy", copy).toString()
        }
    }

    fun append(v: EngineVault, rel: String, text: String) {
        val f = v.file(rel)
        synchronized(v) {
            val old = if (f.isFile) v.text(f) else ""
            val sep = if (old.isEmpty() || old.endsWith("\n")) "" else "\n"
            v.write(rel, old + sep + text.trimEnd('\n') + "\n")
        }
    }

    // ---- three-way merge, by lines ----

    /** Matches of [a] in [b] by the longest common subsequence: for each line of a, its line in b or -1. */
    private fun lcs(a: List<String>, b: List<String>): IntArray {
        val n = a.size
        val m = b.size
        val t = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) for (j in m - 1 downTo 0)
            t[i][j] = if (a[i] == b[j]) t[i + 1][j + 1] + 1 else maxOf(t[i + 1][j], t[i][j + 1])
        val out = IntArray(n) { -1 }
        var i = 0
        var j = 0
        while (i < n && j < m) {
            when {
                a[i] == b[j] -> { out[i] = j; i++; j++ }
                t[i + 1][j] >= t[i][j + 1] -> i++
                else -> j++
            }
        }
        return out
    }

    /** The clean merge of [mine] and [theirs] over [base], or null on a conflict. */
    fun merge3(base: String, mine: String, theirs: String): String? {
        if (mine == theirs) return mine
        if (base == mine) return theirs
        if (base == theirs) return mine
        val o = base.split("\n")
        val a = mine.split("\n")
        val b = theirs.split("\n")
        val ma = lcs(o, a)
        val mb = lcs(o, b)
        val out = ArrayList<String>()
        var i = 0
        var ia = 0
        var ib = 0
        while (true) {
            var k = 0
            while (i + k < o.size && ma[i + k] == ia + k && mb[i + k] == ib + k) k++
            if (k > 0) {
                out.addAll(o.subList(i, i + k)); i += k; ia += k; ib += k
                continue
            }
            var j = i
            while (j < o.size && (ma[j] < 0 || mb[j] < 0)) j++
            val ea = if (j < o.size) ma[j] else a.size
            val eb = if (j < o.size) mb[j] else b.size
            val co = o.subList(i, j)
            val ca = a.subList(ia, ea)
            val cb = b.subList(ib, eb)
            when {
                ca == co -> out.addAll(cb)
                cb == co -> out.addAll(ca)
                ca == cb -> out.addAll(ca)
                else -> return null
            }
            if (j >= o.size) break
            i = j; ia = ea; ib = eb
        }
        return out.joinToString("\n")
    }

    fun merge3Json(base: ByteArray, mine: ByteArray, theirs: ByteArray): String {
        val m = merge3(String(base, Charsets.UTF_8), String(mine, Charsets.UTF_8), String(theirs, Charsets.UTF_8))
        return if (m == null) JSONObject().put("clean", false).toString()
        else JSONObject().put("clean", true).put("text", m).toString()
    }

    // ---- folders and paths ----

    fun listDir(v: EngineVault, relDir: String): String {
        val d = v.file(relDir)
        if (!d.isDirectory) throw EngineError("missing")
        val a = JSONArray()
        for (f in (d.listFiles() ?: emptyArray()).sortedBy { it.name.lowercase() }) {
            if (f.name.startsWith(".")) continue
            val o = JSONObject().put("name", f.name).put("dir", f.isDirectory)
                .put("mtime", f.lastModified()).put("created", Io.created(f))
            if (f.isFile && Md.isNote(f.name) && f.length() <= MAX_NOTE) {
                val t = runCatching { v.text(f) }.getOrDefault("")
                val title = Md.title(t)
                if (title.isNotEmpty()) o.put("title", title)
                val p = Md.preview(t)
                if (p.isNotEmpty()) o.put("preview", p)
            }
            a.put(o)
        }
        return a.toString()
    }

    fun makeDir(v: EngineVault, rel: String): Int {
        val d = v.file(rel)
        if (d.exists()) throw EngineError("exists")
        if (!d.mkdirs()) throw EngineError("cannot-write")
        return 1
    }

    fun rename(v: EngineVault, from: String, to: String): Int {
        val a = v.existing(from)
        val b = v.file(to)
        if (a == v.root || b == v.root) throw EngineError("outside")
        if (b.exists() && !a.path.equals(b.path, true)) throw EngineError("exists")
        Io.move(a, b)
        return 1
    }

    fun delete(v: EngineVault, rel: String): Int {
        val f = v.existing(rel)
        if (f == v.root) throw EngineError("outside")
        if (!f.deleteRecursively()) throw EngineError("cannot-write")
        return 1
    }

    // ---- trash: <trashDir>/<id>.json (path, dir, deletedAt) beside <trashDir>/<id>/<name> ----

    fun trash(v: EngineVault, rel: String, trashDir: String): String {
        val f = v.existing(rel)
        if (f == v.root) throw EngineError("outside")
        val td = File(trashDir)
        td.mkdirs()
        val now = System.currentTimeMillis()
        val id = "$now-" + UUID.randomUUID().toString().take(8)
        val meta = JSONObject().put("path", v.rel(f)).put("dir", f.isDirectory).put("deletedAt", now)
        Io.move(f, File(File(td, id), f.name))
        File(td, "$id.json").writeText(meta.toString())
        return JSONObject().put("id", id).toString()
    }

    private fun items(trashDir: String): List<Pair<String, JSONObject>> {
        val td = File(trashDir)
        return (td.listFiles() ?: emptyArray()).filter { it.isFile && it.name.endsWith(".json") }
            .mapNotNull { f ->
                val id = f.name.removeSuffix(".json")
                runCatching { id to JSONObject(f.readText()) }.getOrNull()
            }
            .sortedByDescending { it.second.optLong("deletedAt") }
    }

    fun trashList(trashDir: String): String {
        val a = JSONArray()
        for ((id, m) in items(trashDir)) {
            a.put(JSONObject().put("id", id).put("path", m.getString("path"))
                .put("dir", m.optBoolean("dir")).put("deletedAt", m.optLong("deletedAt")))
        }
        return a.toString()
    }

    fun trashRestore(v: EngineVault, trashDir: String, id: String): String {
        val td = File(trashDir)
        val metaFile = File(td, "$id.json")
        if (id.isEmpty() || id.contains('/') || !metaFile.isFile) throw EngineError("missing")
        val m = JSONObject(metaFile.readText())
        val rel = m.getString("path")
        val payload = File(td, id).listFiles()?.firstOrNull() ?: throw EngineError("missing")
        val dest = v.file(rel)
        val parent = dest.parentFile ?: v.root
        parent.mkdirs()
        val target = File(parent, v.freeName(parent, dest.name))
        Io.move(payload, target)
        File(td, id).deleteRecursively()
        metaFile.delete()
        return JSONObject().put("path", v.rel(target)).toString()
    }

    fun trashPurge(trashDir: String, id: String, before: Long): Int {
        val td = File(trashDir)
        var n = 0
        for ((iid, m) in items(trashDir)) {
            if (id.isNotEmpty() && iid != id) continue
            if (m.optLong("deletedAt") >= before) continue
            File(td, iid).deleteRecursively()
            File(td, "$iid.json").delete()
            n++
        }
        return n
    }

    // ---- daily notes ----

    fun setDailyFolder(v: EngineVault, folder: String): String {
        val f = folder.trim().replace('\\', '/').trim('/')
        if (f.split('/').any { it == ".." || it == "." || it.startsWith(".") && it.isNotEmpty() } ||
            f.any { it in ":*?\"<>|" }) throw EngineError("invalid-folder")
        val d = v.file(f)
        if (d.exists() && !d.isDirectory) throw EngineError("invalid-folder")
        v.dailyFolder = f
        return f
    }

    private fun dailyRel(v: EngineVault, date: LocalDate): String =
        (if (v.dailyFolder.isEmpty()) "" else v.dailyFolder + "/") + "$date.md"

    fun dailyNote(v: EngineVault, iso: String): String {
        val date = runCatching { LocalDate.parse(iso) }.getOrElse { throw EngineError("invalid-date") }
        val rel = dailyRel(v, date)
        val f = v.file(rel)
        if (!f.exists()) v.write(rel, "")
        return rel
    }

    /** The daily notes that exist, by date. */
    private fun dailies(v: EngineVault): Map<LocalDate, String> {
        val d = v.file(v.dailyFolder)
        val out = java.util.TreeMap<LocalDate, String>()
        for (f in d.listFiles() ?: emptyArray()) {
            if (!f.isFile || !Md.isNote(f.name)) continue
            val date = runCatching { LocalDate.parse(Md.stem(f.name)) }.getOrNull() ?: continue
            out[date] = v.rel(f)
        }
        return out
    }

    fun dailyNeighbors(v: EngineVault, rel: String): String {
        val o = JSONObject()
        val date = runCatching { LocalDate.parse(Md.stem(rel)) }.getOrNull() ?: return o.toString()
        if (rel.substringBeforeLast('/', "") != v.dailyFolder || !Md.isNote(rel)) return o.toString()
        val all = dailies(v) as java.util.TreeMap<LocalDate, String>
        o.put("date", date.toString())
        o.put("prev", all.lowerEntry(date)?.value ?: "")
        o.put("next", all.higherEntry(date)?.value ?: "")
        return o.toString()
    }

    fun dailyMonth(v: EngineVault, ym: String): String {
        val month = runCatching { YearMonth.parse(ym) }.getOrElse { throw EngineError("invalid-date") }
        val a = JSONArray()
        for (d in dailies(v).keys) if (YearMonth.from(d) == month) a.put(d.dayOfMonth)
        return a.toString()
    }

    // ---- captures and attachments ----

    /** Appends [text] to today's daily note. */
    fun capture(v: EngineVault, text: String) {
        append(v, dailyNote(v, LocalDate.now().toString()), text)
    }

    private val IMAGES = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "svg")

    private fun cleanName(name: String): String {
        val n = name.substringAfterLast('/').replace(Regex("[\\\\:*?\"<>|\\[\\]#^]"), " ").trim().trimStart('.')
        return n.ifEmpty { "file" }
    }

    /** Copies [src] beside the note [noteRel] and gives the Markdown that shows it. */
    private fun store(v: EngineVault, noteRel: String, src: String, name: String): Pair<String, Boolean> {
        val s = File(src)
        if (!s.isFile) throw EngineError("missing")
        val dir = v.file(noteRel).parentFile ?: v.root
        dir.mkdirs()
        val out = File(dir, v.freeName(dir, cleanName(name)))
        s.copyTo(out)
        return v.rel(out) to (Md.ext(out.name) in IMAGES)
    }

    fun captureFile(v: EngineVault, src: String, name: String): String {
        val today = dailyNote(v, LocalDate.now().toString())
        val (rel, image) = store(v, today, src, name)
        val n = rel.substringAfterLast('/')
        append(v, today, if (image) "![[$n]]" else "[[$n]]")
        return rel
    }

    fun attachFile(v: EngineVault, noteRel: String, src: String, name: String): String {
        val (rel, image) = store(v, noteRel, src, name)
        val n = rel.substringAfterLast('/')
        return JSONObject().put("path", rel).put("markdown", if (image) "![[$n]]" else "[[$n]]")
            .put("image", image).toString()
    }

    // ---- properties ----

    fun props(v: EngineVault, rel: String): String {
        val f = v.existing(rel)
        return FrontMatter.json(v.text(f)).toString()
    }

    fun propsApply(v: EngineVault, rel: String, ops: String) {
        synchronized(v) {
            val f = v.file(rel)
            val old = if (f.isFile) v.text(f) else ""
            v.write(rel, FrontMatter.apply(old, JSONArray(ops)))
        }
    }

    /** Writes one front-matter field of a note (a base's cell). */
    fun setField(v: EngineVault, rel: String, field: String, value: String, list: Boolean) {
        val op = if (list) {
            JSONObject().put("op", "list").put("key", field)
                .put("items", JSONArray(value.split(',').map { it.trim() }.filter { it.isNotEmpty() }))
        } else JSONObject().put("op", "set").put("key", field).put("value", value)
        propsApply(v, rel, JSONArray().put(op).toString())
    }
}
