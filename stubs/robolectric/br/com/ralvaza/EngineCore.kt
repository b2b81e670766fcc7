// Stand-in for the app's native engine library (ralvaza_mobile), which isn't part of this source:
// the open vault handles, vault-relative paths, error codes and the Markdown scanning that the
// other engine files share.
package br.com.ralvaza

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.text.Normalizer
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** A failure reported to Kotlin: the message is the short error code. */
internal class EngineError(code: String) : RuntimeException(code)

/** One open handle on a vault folder. */
internal class EngineVault(root: File) {
    val root: File = root.canonicalFile

    /** The daily notes folder in effect for this vault ("" = root). */
    var dailyFolder: String
        get() = Engine.dailyFolders[root.path] ?: ""
        set(v) { Engine.dailyFolders[root.path] = v }

    /** What this device is editing now (setEditing). */
    @Volatile var editing: String = ""

    /** Secure notes: the ciphertext each path held when this handle last read or wrote it. */
    val secureSeen = ConcurrentHashMap<String, String>()

    private val texts = ConcurrentHashMap<String, Triple<Long, Long, String>>()

    /** The file at [rel], which must stay inside the vault ("" is the root itself). */
    fun file(rel: String): File {
        val f = File(root, rel).canonicalFile
        if (f != root && !f.path.startsWith(root.path + File.separator)) throw EngineError("outside")
        return f
    }

    /** The existing file at [rel]. */
    fun existing(rel: String): File {
        val f = file(rel)
        if (!f.exists()) throw EngineError("missing")
        return f
    }

    fun rel(f: File): String = f.canonicalFile.path.removePrefix(root.path).trimStart(File.separatorChar)
        .replace(File.separatorChar, '/')

    /** The text of a file, cached by modification time and size. */
    fun text(f: File): String {
        val key = f.path
        val m = f.lastModified()
        val s = f.length()
        texts[key]?.let { if (it.first == m && it.second == s) return it.third }
        val t = try { f.readText(Charsets.UTF_8) } catch (e: Exception) { throw EngineError("cannot-read") }
        texts[key] = Triple(m, s, t)
        return t
    }

    fun text(rel: String): String = text(existing(rel))

    /** Writes [text] to [rel], creating parent folders. */
    fun write(rel: String, text: String) {
        val f = file(rel)
        if (f.isDirectory) throw EngineError("cannot-write")
        f.parentFile?.mkdirs()
        texts.remove(f.path)
        try { f.writeText(text, Charsets.UTF_8) } catch (e: Exception) { throw EngineError("cannot-write") }
    }

    /** Every file of the vault, skipping dot-entries; packages are walked into. */
    fun files(): List<File> {
        val out = ArrayList<File>()
        fun walk(d: File) {
            val list = d.listFiles() ?: return
            list.sortBy { it.name }
            for (f in list) {
                if (f.name.startsWith(".")) continue
                if (f.isDirectory) walk(f) else out.add(f)
            }
        }
        walk(root)
        return out
    }

    /** The Markdown notes of the vault, as vault-relative paths. */
    fun notes(): List<String> = files().filter { Md.isNote(it.name) }.map { rel(it) }

    /** A name in [dir] like [name] that is not taken: `name 2.ext`, `name 3.ext` … */
    fun freeName(dir: File, name: String): String {
        if (!File(dir, name).exists()) return name
        val dot = name.lastIndexOf('.')
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var i = 2
        while (File(dir, "$base $i$ext").exists()) i++
        return "$base $i$ext"
    }

    /** The conflict copy of [f]: `<stem> (conflict).<ext>`, numbered when taken. */
    fun conflictCopy(f: File, text: ByteArray): String {
        val dot = f.name.lastIndexOf('.')
        val base = if (dot > 0) f.name.substring(0, dot) else f.name
        val ext = if (dot > 0) f.name.substring(dot) else ""
        var name = "$base (conflict)$ext"
        var i = 2
        while (File(f.parentFile, name).exists()) name = "$base (conflict ${i++})$ext"
        val c = File(f.parentFile, name)
        c.writeBytes(text)
        return rel(c)
    }
}

internal object Engine {
    private val handles = ConcurrentHashMap<Long, EngineVault>()
    private val next = AtomicLong(1)

    /** Daily folder per vault root, so a second handle on the same folder keeps it. */
    val dailyFolders = ConcurrentHashMap<String, String>()

    fun open(root: String): Long {
        val d = File(root)
        if (!d.isDirectory) throw EngineError("no-vault")
        val h = next.getAndIncrement()
        handles[h] = EngineVault(d)
        return h
    }

    fun close(h: Long) {
        handles.remove(h)
    }

    fun v(h: Long): EngineVault = handles[h] ?: throw EngineError("no-vault")
}

/** Small helpers over files and JSON. */
internal object Io {
    fun move(from: File, to: File) {
        to.parentFile?.mkdirs()
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
            if (!from.renameTo(to)) {
                from.copyRecursively(to)
                from.deleteRecursively()
            }
        }
    }

    fun created(f: File): Long = try {
        Files.readAttributes(f.toPath(), BasicFileAttributes::class.java).creationTime().toMillis()
    } catch (e: Exception) {
        0L
    }

    fun strings(a: JSONArray?): List<String> =
        if (a == null) emptyList() else List(a.length()) { a.optString(it) }

    fun obj(s: String): JSONObject = if (s.isBlank()) JSONObject() else JSONObject(s)

    fun today(iso: String): LocalDate = runCatching { LocalDate.parse(iso.take(10)) }.getOrElse { LocalDate.now() }
}

/** The vault's Markdown rules, shared by search, tags, tasks, links and rendering. */
internal object Md {
    val TASK = Regex("^(\\s*(?:>\\s*)*(?:[-*+]|\\d{1,9}[.)])\\s+)\\[([ xX])\\](?=\\s|$)\\s?(.*)$")
    val HEADING = Regex("^ {0,3}(#{1,6})(?:\\s+(.*?))?\\s*$")
    val WIKI = Regex("(!?)\\[\\[([^\\]|#]*)(#[^\\]|]*)?(?:\\|([^\\]]*))?\\]\\]")
    val MDLINK = Regex("(!?)\\[([^\\]]*)\\]\\(([^)\\s]+)(?:\\s+\"[^\"]*\")?\\)")
    private val FENCE = Regex("^ {0,3}(`{3,}|~{3,})(.*)$")
    private val CODE = Regex("`[^`]*`")
    private val MARKS = Regex("\\p{Mn}+")

    /** The tag body after `#`: letters, digits, `_`, `/`, `-`, with at least one non-digit. */
    const val TAG_PATTERN = "(?<![^\\s(\\[>{])(?<!\\[\\[)(?<!\\]\\()#((?=[\\p{L}\\p{N}_/-]*[\\p{L}_])[\\p{L}\\p{N}_/-]+)"
    val TAG = Regex("(?U)$TAG_PATTERN")

    val DUE = Regex("(?:📅|due:)\\s*(\\d{4}-\\d{2}-\\d{2})")
    val TIME = Regex("⏰\\s*(\\d{1,2}:\\d{2})")

    fun isNote(name: String): Boolean {
        val n = name.lowercase()
        return n.endsWith(".md") || n.endsWith(".markdown")
    }

    fun stem(path: String): String {
        val n = path.substringAfterLast('/')
        val d = n.lastIndexOf('.')
        return if (d > 0) n.substring(0, d) else n
    }

    fun ext(path: String): String = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()

    fun inPackage(path: String): Boolean =
        path.split('/').dropLast(1).any { DisplayNameRules.isPackage(it) }

    /** NFD, without combining marks, lower case. */
    fun fold(s: String): String = MARKS.replace(Normalizer.normalize(s, Normalizer.Form.NFD), "").lowercase()

    /** Lines of a text (a final newline gives no extra line). */
    fun lines(text: String): List<String> = text.split("\n").let {
        val l = it.map { s -> s.removeSuffix("\r") }
        if (l.size > 1 && l.last().isEmpty()) l.dropLast(1) else l
    }

    /** The index of the first body line: after a leading `---` … `---`/`...` block. */
    fun bodyStart(lines: List<String>): Int {
        if (lines.firstOrNull()?.trim() != "---") return 0
        for (i in 1 until lines.size) {
            val t = lines[i].trim()
            if (t == "---" || t == "...") return i + 1
        }
        return 0
    }

    /** Which lines are code (fences included, and the front matter). */
    fun codeLines(lines: List<String>): BooleanArray {
        val code = BooleanArray(lines.size)
        val start = bodyStart(lines)
        for (i in 0 until start) code[i] = true
        var fence: String? = null
        for (i in start until lines.size) {
            val m = FENCE.find(lines[i])
            if (fence == null) {
                if (m != null && !(m.groupValues[1][0] == '`' && m.groupValues[2].contains('`'))) {
                    fence = m.groupValues[1]
                    code[i] = true
                }
            } else {
                code[i] = true
                if (m != null && m.groupValues[1][0] == fence[0] && m.groupValues[1].length >= fence.length &&
                    m.groupValues[2].isBlank()) fence = null
            }
        }
        return code
    }

    /** The line without its inline code spans. */
    fun noCode(line: String): String =
        if (line.indexOf('`') < 0) line else CODE.replace(line) { " ".repeat(it.value.length) }

    /** The tags of a note: `#tags` in the body and the front matter's `tags`. */
    fun tags(text: String): List<String> {
        val lines = lines(text)
        val code = codeLines(lines)
        val out = LinkedHashMap<String, String>()
        fun add(t: String) {
            val c = t.trim().removePrefix("#").trim('/')
            if (c.isNotEmpty()) out.putIfAbsent(c.lowercase(), c)
        }
        for (p in FrontMatter.parse(text)) if (p.key.equals("tags", true) || p.key.equals("tag", true)) {
            if (p.items.isNotEmpty()) p.items.forEach(::add)
            else p.value.split(',', ' ').filter { it.isNotBlank() }.forEach(::add)
        }
        for (i in lines.indices) {
            if (code[i] || lines[i].indexOf('#') < 0) continue
            for (m in TAG.findAll(noCode(lines[i]))) add(m.groupValues[1])
        }
        return out.values.toList()
    }

    /** The headings of a text: (line, level, text). */
    fun headings(text: String): List<Triple<Int, Int, String>> {
        val lines = lines(text)
        val code = codeLines(lines)
        val out = ArrayList<Triple<Int, Int, String>>()
        for (i in lines.indices) {
            if (code[i]) continue
            val m = HEADING.matchEntire(lines[i]) ?: continue
            val t = m.groupValues[2].replace(Regex("\\s+#+$"), "").trim()
            out.add(Triple(i, m.groupValues[1].length, t))
        }
        return out
    }

    /** The title of a note: the front matter's `title`, else its first level-1 heading. */
    fun title(text: String): String {
        FrontMatter.parse(text).firstOrNull { it.key.equals("title", true) }?.let {
            if (it.value.isNotBlank()) return it.value
        }
        return headings(text).firstOrNull { it.second == 1 }?.third.orEmpty()
    }

    /** A short excerpt of the body, without the title heading and the Markdown marks. */
    fun preview(text: String, max: Int = 140): String {
        val lines = lines(text)
        val code = codeLines(lines)
        val sb = StringBuilder()
        var skippedTitle = false
        for (i in lines.indices) {
            if (code[i]) continue
            var l = lines[i].trim()
            if (l.isEmpty()) continue
            if (!skippedTitle && HEADING.matches(l)) { skippedTitle = true; continue }
            skippedTitle = true
            if (l.startsWith("|") || l.startsWith("![")) continue
            l = plain(l)
            if (l.isEmpty()) continue
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(l)
            if (sb.length >= max) break
        }
        return if (sb.length > max) sb.substring(0, max).trimEnd() + "…" else sb.toString()
    }

    /** A line without its Markdown marks. */
    fun plain(line: String): String {
        var l = line.trim()
        l = l.replace(Regex("^#{1,6}\\s+"), "").replace(Regex("^(>\\s*)+"), "").replace(Regex("^\\[![^\\]]*\\][+-]?\\s*"), "")
        TASK.matchEntire(l)?.let { l = it.groupValues[3] }
        l = l.replace(Regex("^([-*+]|\\d{1,9}[.)])\\s+"), "")
        l = WIKI.replace(l) { it.groupValues[4].ifEmpty { it.groupValues[2] } }
        l = MDLINK.replace(l) { it.groupValues[2] }
        l = l.replace(Regex("[*_~`]{1,3}"), "")
        return l.trim()
    }
}

/** DisplayName's package rule, kept here so the engine needs nothing of the UI. */
internal object DisplayNameRules {
    fun isPackage(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in setOf("lnt", "lnd", "lnb")
}
