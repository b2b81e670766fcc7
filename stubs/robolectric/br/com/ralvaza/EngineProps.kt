// Stand-in for the app's native engine library (ralvaza_mobile), which isn't part of this source:
// the notes' front matter (properties), read and edited in place.
package br.com.ralvaza

import org.json.JSONArray
import org.json.JSONObject

/** One top-level key of the front matter, with the lines [from, to) it spans in the file. */
internal class FmProp(
    val key: String,
    val value: String,
    val items: List<String>,
    val nested: Boolean,
    val from: Int,
    val to: Int,
) {
    val kind: String
        get() = when {
            nested -> "nested"
            items.isNotEmpty() || value.startsWith("[") -> "list"
            value.equals("true", true) || value.equals("false", true) -> "checkbox"
            Regex("-?\\d+(\\.\\d+)?").matches(value) -> "number"
            Regex("\\d{4}-\\d{2}-\\d{2}([T ]\\d{2}:\\d{2}(:\\d{2})?)?").matches(value) -> "date"
            value.startsWith("[[") -> "link"
            else -> "text"
        }
}

internal object FrontMatter {
    private val KEY = Regex("^([^\\s#\\-][^:]*?):(?:\\s+(.*)|\\s*)$")

    /** The line index of the closing `---` (or `...`), or -1 without front matter. */
    fun end(lines: List<String>): Int {
        if (lines.firstOrNull()?.trim() != "---") return -1
        for (i in 1 until lines.size) {
            val t = lines[i].trim()
            if (t == "---" || t == "...") return i
        }
        return -1
    }

    fun unquote(s: String): String {
        val t = s.trim()
        if (t.length >= 2 && (t[0] == '"' && t.last() == '"')) {
            return runCatching { JSONArray("[$t]").getString(0) }.getOrElse { t.substring(1, t.length - 1) }
        }
        if (t.length >= 2 && t[0] == '\'' && t.last() == '\'') return t.substring(1, t.length - 1).replace("''", "'")
        return t
    }

    fun parse(text: String): List<FmProp> = parseLines(Md.lines(text))

    fun parseLines(lines: List<String>): List<FmProp> {
        val end = end(lines)
        if (end < 0) return emptyList()
        val out = ArrayList<FmProp>()
        var i = 1
        while (i < end) {
            val m = KEY.matchEntire(lines[i])
            if (m == null) { i++; continue }
            val key = m.groupValues[1].trim()
            val raw = m.groupValues[2].trim()
            var j = i + 1
            while (j < end && (lines[j].isBlank() || lines[j][0] == ' ' || lines[j][0] == '\t' || lines[j].startsWith("- "))) j++
            val sub = lines.subList(i + 1, j).filter { it.isNotBlank() }
            var items = emptyList<String>()
            var nested = false
            var value = unquote(raw.substringBefore(" #"))
            if (raw.isEmpty() && sub.isNotEmpty()) {
                if (sub.all { it.trim().startsWith("-") }) items = sub.map { unquote(it.trim().removePrefix("-").trim()) }
                else {
                    nested = true
                    value = sub.joinToString("; ") { it.trim() }
                }
            } else if (raw.startsWith("[") && raw.endsWith("]") && !raw.startsWith("[[")) {
                items = raw.substring(1, raw.length - 1).split(',').map { unquote(it) }.filter { it.isNotEmpty() }
                value = ""
            } else if (raw.startsWith("{")) {
                nested = true
            }
            out.add(FmProp(key, value, items, nested, i, j))
            i = j
        }
        return out
    }

    /** A scalar as YAML: plain when safe, else double-quoted. */
    fun scalar(v: String): String {
        if (v.isEmpty()) return ""
        val plain = !v.contains(": ") && !v.contains(" #") && v.trim() == v &&
            v[0] !in "[]{}>|*&!%@`'\",#?:-" && !v.contains('\n')
        return if (plain) v else JSONObject.quote(v)
    }

    fun keyOk(k: String): Boolean = k.isNotBlank() && k.trim() == k && !k.contains(':') && !k.startsWith("#") &&
        !k.startsWith("-") && !k.contains('\n')

    /** The note's text with [ops] applied in order (`set`, `list`, `remove`). */
    fun apply(text: String, ops: JSONArray): String {
        val nl = if (text.contains("\r\n")) "\r\n" else "\n"
        var lines = text.split("\n").map { it.removeSuffix("\r") }.toMutableList()
        val had = end(lines) >= 0
        if (!had) {
            lines = (listOf("---", "---") + lines).toMutableList()
        }
        for (k in 0 until ops.length()) {
            val op = ops.getJSONObject(k)
            val key = op.getString("key")
            if (!keyOk(key)) throw EngineError("invalid-key")
            val props = parseLines(lines)
            val old = props.firstOrNull { it.key == key }
            val block: List<String>? = when (op.getString("op")) {
                "set" -> listOf(("$key: " + scalar(op.optString("value"))).trimEnd())
                "list" -> {
                    val items = Io.strings(op.optJSONArray("items"))
                    if (items.isEmpty()) listOf("$key: []") else listOf("$key:") + items.map { "  - " + scalar(it) }
                }
                "remove" -> null
                else -> throw EngineError("invalid-op")
            }
            if (old != null) {
                repeat(old.to - old.from) { lines.removeAt(old.from) }
                if (block != null) lines.addAll(old.from, block)
            } else if (block != null) {
                lines.addAll(end(lines), block)
            }
        }
        if (!had && end(lines) == 1) lines = lines.drop(2).toMutableList()
        return lines.joinToString(nl)
    }

    /** The `props` reply of noteProps. */
    fun json(text: String): JSONObject {
        val a = JSONArray()
        for (p in parse(text)) {
            val o = JSONObject().put("key", p.key).put("kind", p.kind)
            if (p.value.isNotEmpty()) o.put("value", p.value)
            if (p.items.isNotEmpty()) o.put("items", JSONArray(p.items))
            if (p.nested) o.put("nested", true)
            a.put(o)
        }
        return JSONObject().put("props", a)
    }
}
