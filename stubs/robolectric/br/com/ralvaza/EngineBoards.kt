// Stand-in for the app's native engine library (ralvaza_mobile), which isn't part of this source:
// task boards (.lnt), table documents (.lnd), delimited tables, record files, bases (.lnq) and
// canvases.
package br.com.ralvaza

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/** A board package: `<bundle>/board.json`. */
internal class BoardDoc(val json: JSONObject) {
    val statuses: JSONArray get() = json.optJSONArray("statuses") ?: JSONArray().also { json.put("statuses", it) }
    val tasks: JSONArray get() = json.optJSONArray("tasks") ?: JSONArray().also { json.put("tasks", it) }

    fun doneIds(): Set<Int> = (0 until statuses.length()).map { statuses.getJSONObject(it) }
        .filter { it.optBoolean("done") }.map { it.getInt("id") }.toSet()

    fun task(id: Int): JSONObject = (0 until tasks.length()).map { tasks.getJSONObject(it) }
        .firstOrNull { it.getInt("id") == id } ?: throw EngineError("missing")

    fun openTasks(): List<JSONObject> {
        val done = doneIds()
        return (0 until tasks.length()).map { tasks.getJSONObject(it) }
            .filter { !it.optBoolean("archived") && it.optInt("status") !in done }
    }
}

internal object EngineBoards {
    const val FILE = "board.json"
    private const val TABLE = "table.json"

    /** A card's note inside its board package. */
    fun notePath(bundle: String, guid: String) = "$bundle/notes/$guid.md"

    // ---- boards ----

    fun load(v: EngineVault, bundle: String): BoardDoc {
        val f = File(v.existing(bundle), FILE)
        if (!f.isFile) throw EngineError("missing")
        return BoardDoc(JSONObject(v.text(f)))
    }

    private fun save(v: EngineVault, bundle: String, b: BoardDoc) {
        v.write("$bundle/$FILE", b.json.toString(1))
    }

    /** Loads, changes and saves a board under the vault's lock. */
    private fun edit(v: EngineVault, bundle: String, block: (BoardDoc) -> Int): Int = synchronized(v) {
        val b = load(v, bundle)
        if (b.json.optInt("format", 1) > 1) throw EngineError("newer-format")
        val r = block(b)
        save(v, bundle, b)
        r
    }

    fun board(v: EngineVault, bundle: String): String {
        val b = load(v, bundle)
        if (b.json.optInt("format", 1) > 1) return JSONObject().put("error", "newer-format").toString()
        val tasks = JSONArray()
        for (i in 0 until b.tasks.length()) {
            val t = JSONObject(b.tasks.getJSONObject(i).toString())
            if (t.optBoolean("archived")) continue
            t.remove("archived")
            if (!t.has("checklist")) t.put("checklist", JSONArray())
            val guid = t.optString("guid")
            t.put("notePath", notePath(bundle, guid))
            t.put("files", if (File(v.file(bundle), "files/$guid").isDirectory) guid else "")
            tasks.put(t)
        }
        return JSONObject().put("statuses", b.statuses).put("tasks", tasks)
            .put("tags", b.json.optJSONArray("tags") ?: JSONArray()).toString()
    }

    fun create(v: EngineVault, bundle: String, columnsJson: String): Int {
        val d = v.file(bundle)
        if (d.exists()) throw EngineError("exists")
        val names = Io.strings(JSONArray(columnsJson))
        val st = JSONArray()
        names.forEachIndexed { i, n ->
            st.put(JSONObject().put("id", i + 1).put("name", n).also { if (i == names.size - 1 && names.size > 1) it.put("done", true) })
        }
        d.mkdirs()
        save(v, bundle, BoardDoc(JSONObject().put("format", 1).put("next", 1).put("statuses", st)
            .put("tasks", JSONArray()).put("tags", JSONArray())))
        return 1
    }

    /** The column [s], or (when [strict] is false) the first column for an unknown one. */
    private fun statusOk(b: BoardDoc, s: Int, strict: Boolean): Int {
        val ids = (0 until b.statuses.length()).map { b.statuses.getJSONObject(it).getInt("id") }
        if (s in ids) return s
        if (strict) throw EngineError("missing")
        return ids.firstOrNull() ?: throw EngineError("no-columns")
    }

    fun taskCreate(v: EngineVault, bundle: String, title: String, status: Int): Int = edit(v, bundle) { b ->
        val id = maxOf(b.json.optInt("next", 1), (0 until b.tasks.length()).maxOfOrNull { b.tasks.getJSONObject(it).getInt("id") + 1 } ?: 1)
        b.json.put("next", id + 1)
        b.tasks.put(JSONObject().put("id", id).put("guid", UUID.randomUUID().toString()).put("title", title.trim())
            .put("status", statusOk(b, status, false)).put("checklist", JSONArray()))
        id
    }

    fun taskSet(v: EngineVault, bundle: String, id: Int, key: String, value: Any): Int = edit(v, bundle) { b ->
        val t = b.task(id)
        when (key) {
            "status" -> t.put(key, statusOk(b, value as Int, true))
            "due" -> {
                val s = value as String
                if (s.isNotEmpty() && runCatching { LocalDate.parse(s) }.isFailure) throw EngineError("invalid-date")
                t.put(key, s)
            }
            "priority" -> t.put(key, (value as Int).coerceIn(0, 4))
            "title" -> { if ((value as String).isBlank()) throw EngineError("empty-title"); t.put(key, value.trim()) }
            else -> t.put(key, value)
        }
        1
    }

    fun taskDelete(v: EngineVault, bundle: String, id: Int): Int = edit(v, bundle) { b ->
        val t = b.task(id)
        for (i in 0 until b.tasks.length()) if (b.tasks.getJSONObject(i) === t) { b.tasks.remove(i); break }
        1
    }

    fun taskCheck(v: EngineVault, bundle: String, id: Int, item: Int, done: Boolean): Int = edit(v, bundle) { b ->
        val cl = b.task(id).optJSONArray("checklist") ?: throw EngineError("missing")
        if (item !in 0 until cl.length()) throw EngineError("missing")
        cl.getJSONObject(item).put("done", done)
        1
    }

    fun checklistEdit(v: EngineVault, bundle: String, id: Int, item: Int, text: String): Int = edit(v, bundle) { b ->
        val t = b.task(id)
        val cl = t.optJSONArray("checklist") ?: JSONArray().also { t.put("checklist", it) }
        when {
            item == cl.length() -> if (text.isNotBlank()) cl.put(JSONObject().put("text", text.trim()).put("done", false))
            item !in 0 until cl.length() -> throw EngineError("missing")
            text.isBlank() -> cl.remove(item)
            else -> cl.getJSONObject(item).put("text", text.trim())
        }
        1
    }

    /** A board task done or undone from a task list: moved into or out of the completing column. */
    fun toggle(v: EngineVault, bundle: String, id: Int): Int = edit(v, bundle) { b ->
        val t = b.task(id)
        val cols = (0 until b.statuses.length()).map { b.statuses.getJSONObject(it) }
        val done = b.doneIds()
        val target = if (t.optInt("status") in done) cols.firstOrNull { !it.optBoolean("done") }
        else cols.firstOrNull { it.optBoolean("done") } ?: cols.lastOrNull()
        if (target == null) return@edit 0
        t.put("status", target.getInt("id"))
        1
    }

    // ---- record files: <bundle>/files/<key>/ ----

    fun recordFiles(v: EngineVault, bundle: String, key: String): String {
        if (key.contains('/') || key.startsWith(".")) return "[]"
        val d = File(v.file(bundle), "files/$key")
        val a = JSONArray()
        (d.listFiles() ?: emptyArray()).filter { it.isFile && !it.name.startsWith(".") }.sortedBy { it.name }
            .forEach { a.put(v.rel(it)) }
        return a.toString()
    }

    // ---- table documents: <bundle>/table.json ----

    private fun table(v: EngineVault, bundle: String): JSONObject {
        val f = File(v.existing(bundle), TABLE)
        if (!f.isFile) throw EngineError("missing")
        return JSONObject(v.text(f))
    }

    /** A table to change: one of a newer format is refused, as a board is. */
    private fun tableToEdit(v: EngineVault, bundle: String): JSONObject =
        table(v, bundle).also { if (it.optInt("format", 1) > 1) throw EngineError("newer-format") }

    private fun cols(t: JSONObject) = t.optJSONArray("columns")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
    private fun rows(t: JSONObject) = t.optJSONArray("rows") ?: JSONArray().also { t.put("rows", it) }

    private fun display(type: String, value: Any?): String = when {
        value == null || value == JSONObject.NULL -> ""
        type == "password" -> "••••••"
        type == "checkbox" -> if (value == true) "✓" else ""
        value is Double && value % 1.0 == 0.0 -> value.toLong().toString()
        else -> value.toString()
    }

    fun tableOpen(v: EngineVault, bundle: String): String {
        val t = table(v, bundle)
        if (t.optInt("format", 1) > 1) return JSONObject().put("error", "newer-format").toString()
        val columns = JSONArray()
        for (c in cols(t)) {
            val type = c.optString("type", "text")
            columns.put(JSONObject().put("id", c.getString("id")).put("name", c.optString("name"))
                .put("type", type).put("editable", type != "password" && !c.optBoolean("readOnly"))
                .put("options", c.optJSONArray("options") ?: JSONArray()))
        }
        val rowsOut = JSONArray()
        val rs = rows(t)
        for (i in 0 until rs.length()) {
            val r = rs.getJSONObject(i)
            val cells = r.optJSONObject("cells") ?: JSONObject()
            val out = JSONObject()
            for (c in cols(t)) {
                val id = c.getString("id")
                val type = c.optString("type", "text")
                val raw = cells.opt(id)
                val cell = JSONObject().put("t", display(type, raw))
                if (raw != null && type != "password") cell.put("v", raw)
                out.put(id, cell)
            }
            rowsOut.put(JSONObject().put("id", r.getString("id")).put("cells", out))
        }
        return JSONObject().put("columns", columns).put("rows", rowsOut).toString()
    }

    fun tableAddRow(v: EngineVault, bundle: String): String = synchronized(v) {
        val t = tableToEdit(v, bundle)
        val n = t.optInt("next", rows(t).length() + 1)
        val id = "r$n"
        t.put("next", n + 1)
        rows(t).put(JSONObject().put("id", id).put("cells", JSONObject()))
        v.write("$bundle/$TABLE", t.toString(1))
        id
    }

    fun tableSet(v: EngineVault, bundle: String, rowId: String, colId: String, text: String): Int = synchronized(v) {
        val t = tableToEdit(v, bundle)
        val c = cols(t).firstOrNull { it.getString("id") == colId } ?: throw EngineError("unknown column")
        val rs = rows(t)
        val r = (0 until rs.length()).map { rs.getJSONObject(it) }.firstOrNull { it.getString("id") == rowId }
            ?: throw EngineError("unknown row")
        val type = c.optString("type", "text")
        if (type == "password" || c.optBoolean("readOnly")) throw EngineError("read-only column")
        val value: Any = when (type) {
            "checkbox" -> when (text) { "true" -> true; "false" -> false; else -> throw EngineError("not a checkbox value: $text") }
            "fixedlist" -> {
                val opts = Io.strings(c.optJSONArray("options"))
                if (text.isNotEmpty() && text !in opts) throw EngineError("not an option: $text")
                text
            }
            "date" -> {
                if (text.isNotEmpty() && runCatching { LocalDate.parse(text) }.isFailure) throw EngineError("not a date: $text")
                text
            }
            "number" -> if (text.isBlank()) "" else text.trim().toDoubleOrNull() ?: throw EngineError("not a number: $text")
            else -> text
        }
        val cells = r.optJSONObject("cells") ?: JSONObject().also { r.put("cells", it) }
        if (value == "") cells.remove(colId) else cells.put(colId, value)
        v.write("$bundle/$TABLE", t.toString(1))
        1
    }

    fun tableReveal(v: EngineVault, bundle: String, rowId: String, colId: String, pass: ByteArray?): String {
        val t = table(v, bundle)
        val rs = rows(t)
        val r = (0 until rs.length()).map { rs.getJSONObject(it) }.firstOrNull { it.getString("id") == rowId }
            ?: throw EngineError("unknown row")
        val sealed = r.optJSONObject("cells")?.optString(colId).orEmpty()
        if (sealed.isEmpty()) return ""
        if (pass == null) return display("password", sealed)
        return EngineSecure.open(sealed, pass)
    }

    // ---- delimited tables ----

    fun delimited(v: EngineVault, rel: String, maxRows: Int): String {
        val sep = if (Md.ext(rel) == "tsv") '\t' else ','
        val text = NoteNewline.lf(v.text(rel))
        val rows = ArrayList<List<String>>()
        var row = ArrayList<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        var truncated = false
        fun endRow() {
            row.add(cell.toString()); cell.clear()
            if (!(row.size == 1 && row[0].isEmpty())) rows.add(row)
            row = ArrayList()
        }
        while (i < text.length) {
            val ch = text[i]
            if (quoted) {
                if (ch == '"' && i + 1 < text.length && text[i + 1] == '"') { cell.append('"'); i++ }
                else if (ch == '"') quoted = false else cell.append(ch)
            } else when (ch) {
                '"' -> if (cell.isEmpty()) quoted = true else cell.append(ch)
                sep -> { row.add(cell.toString()); cell.clear() }
                '\n' -> { endRow(); if (rows.size > maxRows + 1) { truncated = true; break } }
                else -> cell.append(ch)
            }
            i++
        }
        if (!truncated && (cell.isNotEmpty() || row.isNotEmpty())) endRow()
        if (rows.size > maxRows + 1) truncated = true
        val header = rows.firstOrNull() ?: emptyList()
        val body = rows.drop(1).take(maxRows)
        return JSONObject().put("columns", JSONArray(header))
            .put("rows", JSONArray(body.map { JSONArray(it) })).put("truncated", truncated).toString()
    }

    // ---- bases: a JSON query over the notes' front matter ----

    fun baseQuery(v: EngineVault, rel: String, view: String?, maxRows: Int): String {
        val q = runCatching { JSONObject(v.text(rel)) }
            .getOrElse { return JSONObject().put("error", (it as? EngineError)?.message ?: "cannot-read").toString() }
        if (q.optInt("format", 1) > 1) return JSONObject().put("error", "newer-format").toString()
        val viewsIn = q.optJSONArray("views") ?: JSONArray().put(JSONObject().put("id", "table").put("layout", "table"))
        val views = (0 until viewsIn.length()).map { viewsIn.getJSONObject(it) }
        val vw = views.firstOrNull { it.optString("id") == view } ?: views.first()
        val defs = q.optJSONArray("columns")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
        fun def(field: String) = defs.firstOrNull { it.optString("field") == field } ?: JSONObject().put("field", field)
        val fields = vw.optJSONArray("columns")?.let { Io.strings(it) } ?: defs.map { it.optString("field") }
        val cardFields = vw.optJSONArray("cardColumns")?.let { Io.strings(it) } ?: emptyList()
        val src = q.optJSONObject("source") ?: JSONObject()
        val folder = src.optString("folder").trim('/')
        val tag = src.optString("tag").removePrefix("#").lowercase()
        val groupBy = vw.optString("groupBy")
        val dateField = vw.optString("date")
        val endField = vw.optString("end")

        val matched = ArrayList<Pair<String, Map<String, String>>>()
        for (n in v.notes()) {
            if (Md.inPackage(n) || (folder.isNotEmpty() && !n.startsWith("$folder/"))) continue
            val text = runCatching { v.text(n) }.getOrNull() ?: continue
            if (tag.isNotEmpty() && Md.tags(text).none { it.lowercase() == tag || it.lowercase().startsWith("$tag/") }) continue
            val values = HashMap<String, String>()
            for (p in FrontMatter.parse(text)) values[p.key] = if (p.items.isNotEmpty()) p.items.joinToString(", ") else p.value
            values["title"] = Md.title(text).ifEmpty { Md.stem(n) }
            values["file"] = n.substringAfterLast('/')
            matched.add(n to values)
        }
        val sort = vw.optString("sort")
        if (sort.isNotEmpty()) matched.sortBy { it.second[sort].orEmpty().lowercase() } else matched.sortBy { it.first.lowercase() }
        if (vw.optBoolean("desc")) matched.reverse()

        val columns = JSONArray()
        for (f in fields) {
            val d = def(f)
            val o = JSONObject().put("field", f).put("label", d.optString("label", f)).put("kind", d.optString("kind", "text"))
                .put("readOnly", f == "title" || f == "file" || d.optBoolean("readOnly"))
            d.optJSONArray("options")?.let { o.put("options", it) }
            d.optJSONObject("tones")?.let { o.put("tones", it) }
            d.optJSONObject("labels")?.let { o.put("labels", it) }
            columns.put(o)
        }
        val rows = JSONArray()
        for ((n, values) in matched.take(maxRows)) {
            val r = JSONObject().put("path", n).put("title", values["title"])
                .put("cells", JSONArray(fields.map { values[it].orEmpty() }))
            if (cardFields.isNotEmpty()) r.put("card", JSONArray(cardFields.map { values[it].orEmpty() }))
            values["cover"]?.let { c ->
                val p = Links.normalize(if (n.contains('/')) n.substringBeforeLast('/') + "/" + c else c)
                if (p != null && v.file(p).isFile) r.put("cover", p)
            }
            if (groupBy.isNotEmpty()) r.put("group", values[groupBy].orEmpty())
            if (dateField.isNotEmpty()) r.put("date", values[dateField].orEmpty())
            if (endField.isNotEmpty()) r.put("end", values[endField].orEmpty())
            rows.put(r)
        }
        val out = JSONObject()
            .put("views", JSONArray(views.map { JSONObject().put("id", it.optString("id")).put("name", it.optString("name", it.optString("id")))
                .put("layout", it.optString("layout", "table")) }))
            .put("active", vw.optString("id")).put("columns", columns).put("rows", rows)
            .put("truncated", matched.size > maxRows).put("layout", vw.optString("layout", "table"))
            .put("cardColumns", JSONArray(cardFields.map { JSONObject().put("field", it).put("label", def(it).optString("label", it)) }))
        if (groupBy.isNotEmpty()) {
            out.put("groupField", groupBy)
            out.put("groups", vw.optJSONArray("groups") ?: def(groupBy).optJSONArray("options") ?: JSONArray())
        }
        if (dateField.isNotEmpty()) out.put("dateLabel", def(dateField).optString("label", dateField))
        if (endField.isNotEmpty()) out.put("endField", endField)
        return out.toString()
    }

    fun baseSetCell(v: EngineVault, relNote: String, field: String, value: String) {
        if (field == "title" || field == "file") throw EngineError("read-only column")
        val f = v.existing(relNote)
        val list = FrontMatter.parse(v.text(f)).firstOrNull { it.key == field }?.items?.isNotEmpty() == true
        EngineNotes.setField(v, relNote, field, value, list)
    }

    // ---- canvas (JSON Canvas) into a drawing ----

    private const val MAX_CANVAS = 8L * 1024 * 1024
    private val IMAGES = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")

    fun canvas(v: EngineVault, rel: String): String {
        val f = v.file(rel)
        if (!f.isFile) return JSONObject().put("error", "not-found").toString()
        if (f.length() > MAX_CANVAS) return JSONObject().put("error", "too-large").toString()
        val src = runCatching { JSONObject(v.text(f).ifBlank { "{}" }) }.getOrElse { return JSONObject().put("error", "invalid").toString() }
        val nodesIn = src.optJSONArray("nodes") ?: JSONArray()
        val edgesIn = src.optJSONArray("edges") ?: JSONArray()
        val all = (0 until nodesIn.length()).mapNotNull { nodesIn.optJSONObject(it) }
        val ordered = all.filter { it.optString("type") == "group" } + all.filter { it.optString("type") != "group" }
        val nodes = JSONArray()
        val geo = HashMap<String, DoubleArray>()
        var minX = Double.MAX_VALUE; var minY = Double.MAX_VALUE; var maxX = -Double.MAX_VALUE; var maxY = -Double.MAX_VALUE
        for (n in ordered) {
            val x = n.optDouble("x", 0.0); val y = n.optDouble("y", 0.0)
            val w = n.optDouble("width", 0.0); val h = n.optDouble("height", 0.0)
            geo[n.optString("id")] = doubleArrayOf(x, y, w, h)
            minX = minOf(minX, x); minY = minOf(minY, y); maxX = maxOf(maxX, x + w); maxY = maxOf(maxY, y + h)
            val o = JSONObject().put("id", n.optString("id")).put("type", n.optString("type"))
                .put("x", x).put("y", y).put("w", w).put("h", h)
            for (k in listOf("color", "text", "url", "label", "shape", "border", "textAlign")) {
                if (n.has(k)) o.put(k, n.optString(k))
            }
            n.optJSONObject("styleAttributes")?.let { s ->
                for (k in listOf("shape", "border", "textAlign")) if (s.has(k) && !o.has(k)) o.put(k, s.optString(k))
            }
            if (n.optBoolean("collapsed")) o.put("collapsed", true)
            if (n.optString("type") == "file") {
                val file = n.optString("file")
                val p = Links.normalize(file)
                val ff = p?.let { runCatching { v.file(it) }.getOrNull() }
                o.put("file", p ?: file)
                when {
                    ff == null || !ff.exists() -> o.put("fileKind", "missing")
                    Md.isNote(ff.name) -> { o.put("fileKind", "note"); o.put("excerpt", Md.preview(v.text(ff), 300)) }
                    Md.ext(ff.name) in IMAGES -> o.put("fileKind", "image")
                    else -> o.put("fileKind", "file")
                }
            }
            nodes.put(o)
        }
        val edges = JSONArray()
        for (i in 0 until edgesIn.length()) {
            val e = edgesIn.optJSONObject(i) ?: continue
            val a = geo[e.optString("fromNode")] ?: continue
            val b = geo[e.optString("toNode")] ?: continue
            val fs = e.optString("fromSide").ifEmpty { side(a, b) }
            val ts = e.optString("toSide").ifEmpty { side(b, a) }
            val p0 = anchor(a, fs); val p3 = anchor(b, ts)
            val d = maxOf(40.0, hypot(p3[0] - p0[0], p3[1] - p0[1]) / 3)
            val n0 = normal(fs); val n3 = normal(ts)
            val pts = JSONArray()
                .put(JSONArray().put(p0[0]).put(p0[1]))
                .put(JSONArray().put(p0[0] + n0[0] * d).put(p0[1] + n0[1] * d))
                .put(JSONArray().put(p3[0] + n3[0] * d).put(p3[1] + n3[1] * d))
                .put(JSONArray().put(p3[0]).put(p3[1]))
            val o = JSONObject().put("id", e.optString("id")).put("points", pts).put("curve", true)
                .put("fromEnd", e.optString("fromEnd", "none")).put("toEnd", e.optString("toEnd", "arrow"))
                .put("fromAngle", atan2(-n0[1], -n0[0])).put("toAngle", atan2(-n3[1], -n3[0]))
            for (k in listOf("label", "color")) if (e.has(k)) o.put(k, e.optString(k))
            edges.put(o)
        }
        val bounds = if (geo.isEmpty()) JSONObject().put("x", 0).put("y", 0).put("w", 0).put("h", 0)
        else JSONObject().put("x", minX).put("y", minY).put("w", maxX - minX).put("h", maxY - minY)
        val out = JSONObject().put("nodes", nodes).put("edges", edges).put("bounds", bounds)
        if (src.optString("style") == "sketch") out.put("style", "sketch")
        return out.toString()
    }

    /** The side of box [a] that faces box [b]. */
    private fun side(a: DoubleArray, b: DoubleArray): String {
        val dx = (b[0] + b[2] / 2) - (a[0] + a[2] / 2)
        val dy = (b[1] + b[3] / 2) - (a[1] + a[3] / 2)
        return if (abs(dx) >= abs(dy)) (if (dx >= 0) "right" else "left") else (if (dy >= 0) "bottom" else "top")
    }

    private fun anchor(g: DoubleArray, s: String): DoubleArray = when (s) {
        "top" -> doubleArrayOf(g[0] + g[2] / 2, g[1])
        "bottom" -> doubleArrayOf(g[0] + g[2] / 2, g[1] + g[3])
        "left" -> doubleArrayOf(g[0], g[1] + g[3] / 2)
        else -> doubleArrayOf(g[0] + g[2], g[1] + g[3] / 2)
    }

    private fun normal(s: String): DoubleArray = when (s) {
        "top" -> doubleArrayOf(0.0, -1.0)
        "bottom" -> doubleArrayOf(0.0, 1.0)
        "left" -> doubleArrayOf(-1.0, 0.0)
        else -> doubleArrayOf(1.0, 0.0)
    }
}
