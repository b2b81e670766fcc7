// Stand-in for the app's native engine library (ralvaza_mobile), which isn't part of this source:
// tasks in notes and boards, reminders, due dates in quick captures, templates and flash cards.
package br.com.ralvaza

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters

/** An open task: in a note line (1-based) or a board card (path = the card's note, line = card id). */
internal class OpenTask(val path: String, val line: Int, val title: String, val due: String, val time: String,
    val board: String)

internal object EngineTasks {
    /** A board card's note, as [EngineBoards.notePath] makes it: `<bundle>.lnt/notes/<guid>.md`. */
    private val CARD_NOTE = Regex("(.+\\.lnt)/notes/([^/]+)\\.md")

    /** The task text shown: without its due and time marks. */
    fun taskTitle(raw: String): String =
        Md.TIME.replace(Md.DUE.replace(raw, ""), "").replace(Regex("\\s{2,}"), " ").trim()

    /** Open tasks of every note and board. */
    fun open(v: EngineVault): List<OpenTask> {
        val out = ArrayList<OpenTask>()
        for (f in v.files()) {
            val rel = v.rel(f)
            if (Md.isNote(rel)) {
                val text = runCatching { v.text(f) }.getOrNull() ?: continue
                val lines = Md.lines(text)
                val code = Md.codeLines(lines)
                for (i in lines.indices) {
                    if (code[i]) continue
                    val m = Md.TASK.matchEntire(lines[i]) ?: continue
                    if (m.groupValues[2] != " ") continue
                    val raw = m.groupValues[3]
                    out.add(OpenTask(rel, i + 1, taskTitle(raw), Md.DUE.find(raw)?.groupValues?.get(1).orEmpty(),
                        Md.TIME.find(raw)?.groupValues?.get(1).orEmpty(), ""))
                }
            } else if (f.name == EngineBoards.FILE && rel.substringBeforeLast('/').endsWith(".lnt")) {
                val bundle = rel.substringBeforeLast('/')
                val b = runCatching { EngineBoards.load(v, bundle) }.getOrNull() ?: continue
                for (t in b.openTasks()) {
                    out.add(OpenTask(EngineBoards.notePath(bundle, t.optString("guid")), t.getInt("id"), t.getString("title"),
                        t.optString("due"), "", Md.stem(bundle)))
                }
            }
        }
        return out
    }

    fun openTasks(v: EngineVault, todayIso: String, limit: Int): String {
        val all = open(v).sortedWith(compareBy({ it.due.isEmpty() }, { it.due }, { it.path }, { it.line }))
        val a = JSONArray()
        for (t in all.take(limit)) {
            val o = JSONObject().put("path", t.path).put("line", t.line).put("title", t.title)
            if (t.due.isNotEmpty()) o.put("due", t.due)
            a.put(o)
        }
        return JSONObject().put("total", all.size).put("tasks", a).toString()
    }

    fun toggle(v: EngineVault, rel: String, line: Int): Int {
        // A card's note with the card's id for the line ticks the card.
        val card = CARD_NOTE.matchEntire(rel)
        if (card != null && runCatching { EngineBoards.load(v, card.groupValues[1]).task(line + 1).optString("guid") }
                .getOrNull() == card.groupValues[2]) {
            return EngineBoards.toggle(v, card.groupValues[1], line + 1)
        }
        synchronized(v) {
            val f = v.file(rel)
            if (!f.isFile) return 0
            val text = v.text(f)
            val nl = if (text.contains("\r\n")) "\r\n" else "\n"
            val lines = text.split("\n").map { it.removeSuffix("\r") }.toMutableList()
            if (line < 0 || line >= lines.size || Md.codeLines(lines)[line]) return 0
            val m = Md.TASK.matchEntire(lines[line]) ?: return 0
            val box = m.groups[2]!!.range.first
            val done = m.groupValues[2] != " "
            lines[line] = lines[line].substring(0, box) + (if (done) " " else "x") + lines[line].substring(box + 1)
            v.write(rel, lines.joinToString(nl))
            return 1
        }
    }

    // ---- reminders ----

    fun reminders(v: EngineVault, nowIso: String, notifiedJson: String, aheadDays: Int): String {
        val now = runCatching { LocalDateTime.parse(nowIso) }.getOrElse { LocalDateTime.now() }
        val notified = runCatching { Io.strings(JSONArray(notifiedJson.ifBlank { "[]" })) }.getOrDefault(emptyList()).toSet()
        val notify = JSONArray()
        val upcoming = JSONArray()
        val keys = LinkedHashSet<String>()
        val newly = LinkedHashSet<String>()
        for (t in open(v)) {
            val due = runCatching { LocalDate.parse(t.due) }.getOrNull() ?: continue
            val time = runCatching { LocalTime.parse(t.time.padStart(5, '0')) }.getOrNull()
            val at = due.atTime(time ?: LocalTime.of(9, 0))
            val key = "${t.path}|${t.title}|${t.due}|${t.time}"
            keys.add(key)
            val o = JSONObject().put("key", key).put("title", t.title).put("due", t.due)
            if (time != null) o.put("time", time.toString()) // HH:mm, as ReminderPlan reads it
            if (t.board.isNotEmpty()) o.put("board", t.board)
            o.put("path", t.path)
            if (!at.isAfter(now)) {
                if (key !in notified) { notify.put(o); newly.add(key) }
            } else if (at.isBefore(now.plusDays(aheadDays.toLong()))) {
                upcoming.put(o)
            }
        }
        val kept = notified.filter { it in keys } + newly
        return JSONObject().put("notify", notify).put("notified", JSONArray(kept.distinct()))
            .put("upcoming", upcoming).toString()
    }

    // ---- due dates in a quick capture ----

    private val WEEKDAYS = mapOf(
        "segunda" to DayOfWeek.MONDAY, "terça" to DayOfWeek.TUESDAY, "terca" to DayOfWeek.TUESDAY,
        "quarta" to DayOfWeek.WEDNESDAY, "quinta" to DayOfWeek.THURSDAY, "sexta" to DayOfWeek.FRIDAY,
        "sábado" to DayOfWeek.SATURDAY, "sabado" to DayOfWeek.SATURDAY, "domingo" to DayOfWeek.SUNDAY,
        "monday" to DayOfWeek.MONDAY, "tuesday" to DayOfWeek.TUESDAY, "wednesday" to DayOfWeek.WEDNESDAY,
        "thursday" to DayOfWeek.THURSDAY, "friday" to DayOfWeek.FRIDAY, "saturday" to DayOfWeek.SATURDAY,
        "sunday" to DayOfWeek.SUNDAY,
    )

    /** The capture's text with the date phrase it holds turned into a due mark (`📅 yyyy-MM-dd`). */
    fun pinDue(text: String, todayIso: String): String {
        val today = Io.today(todayIso)
        val t = text.trim()
        if (Md.DUE.containsMatchIn(t)) return t
        val word = Regex("(?i)(?<![\\p{L}\\d])(depois de amanhã|depois de amanha|hoje|today|amanhã|amanha|tomorrow|" +
            "(?:" + WEEKDAYS.keys.joinToString("|") + ")(?:-feira)?|\\d{4}-\\d{2}-\\d{2}|\\d{1,2}/\\d{1,2}(?:/\\d{4})?)(?![\\p{L}\\d])")
        val m = word.find(t) ?: return t
        val w = m.value.lowercase()
        val due: LocalDate = when {
            w.startsWith("depois") -> today.plusDays(2)
            w == "hoje" || w == "today" -> today
            w == "amanhã" || w == "amanha" || w == "tomorrow" -> today.plusDays(1)
            w.contains('-') && w[0].isDigit() -> runCatching { LocalDate.parse(w) }.getOrNull() ?: return t
            w.contains('/') -> {
                val p = w.split('/').map { it.toInt() }
                val d = runCatching { LocalDate.of(p.getOrElse(2) { today.year }, p[1], p[0]) }.getOrNull() ?: return t
                if (p.size < 3 && d.isBefore(today)) d.plusYears(1) else d
            }
            else -> today.with(TemporalAdjusters.next(WEEKDAYS.getValue(w.removeSuffix("-feira"))))
        }
        val rest = (t.substring(0, m.range.first) + t.substring(m.range.last + 1))
            .replace(Regex("(?i)\\s+(on|at|by|na|no|em|até|ate)\\s*$"), "")
            .replace(Regex("\\s{2,}"), " ").trim()
        return "$rest 📅 $due".trim()
    }

    // ---- templates: the notes of a Templates (or Modelos) folder; {{label}} or {{label|a|b}} asks ----

    private val FOLDERS = listOf("Templates", "Modelos")
    private val FIELD = Regex("\\{\\{\\s*([^}|]+?)\\s*(?:\\|([^}]*))?\\}\\}")
    private val BUILTIN = setOf("title", "titulo", "título", "date", "data", "time", "hora")

    fun templates(v: EngineVault): String {
        val a = JSONArray()
        for (folder in FOLDERS) {
            val d = v.file(folder)
            if (!d.isDirectory) continue
            d.walkTopDown().filter { it.isFile && Md.isNote(it.name) && !it.name.startsWith(".") }
                .sortedBy { it.path }.forEach { f ->
                    val rel = v.rel(f)
                    val o = JSONObject().put("key", rel).put("name", Md.stem(rel))
                    FrontMatter.parse(v.text(f)).firstOrNull { it.key == "description" }?.let { o.put("description", it.value) }
                    a.put(o)
                }
        }
        return a.toString()
    }

    private fun template(v: EngineVault, key: String): String {
        if (FOLDERS.none { key.startsWith("$it/") }) throw EngineError("missing")
        return NoteNewline.lf(v.text(key))
    }

    /** The asked fields of a template, in order: (label, options). */
    private fun fields(text: String, bodyOnly: Boolean): List<Pair<String, List<String>>> {
        val lines = Md.lines(text)
        val src = if (bodyOnly) lines.drop(Md.bodyStart(lines)).joinToString("\n") else text
        val out = LinkedHashMap<String, List<String>>()
        for (m in FIELD.findAll(src)) {
            val label = m.groupValues[1]
            if (label.lowercase() in BUILTIN) continue
            out.putIfAbsent(label, m.groupValues[2].split('|').map { it.trim() }.filter { it.isNotEmpty() })
        }
        return out.map { it.key to it.value }
    }

    fun templateFields(v: EngineVault, key: String, title: String, bodyOnly: Boolean): String {
        val a = JSONArray()
        for ((label, opts) in fields(template(v, key), bodyOnly)) {
            a.put(JSONObject().put("label", label).put("options", JSONArray(opts)))
        }
        return a.toString()
    }

    private fun fill(text: String, title: String, fields: List<Pair<String, List<String>>>, answers: String): String {
        val given = Io.strings(JSONArray(answers.ifBlank { "[]" }))
        val values = fields.mapIndexed { i, f -> f.first to given.getOrElse(i) { "" } }.toMap()
        val now = LocalDateTime.now()
        return FIELD.replace(text) { m ->
            when (m.groupValues[1].lowercase()) {
                "title", "titulo", "título" -> title
                "date", "data" -> now.toLocalDate().toString()
                "time", "hora" -> "%02d:%02d".format(now.hour, now.minute)
                else -> values[m.groupValues[1]] ?: ""
            }
        }
    }

    fun fromTemplate(v: EngineVault, key: String, rel: String, title: String, answers: String) {
        val t = template(v, key)
        if (v.file(rel).exists()) throw EngineError("exists")
        val filled = fill(t, title.ifEmpty { Md.stem(rel) }, fields(t, false), answers)
        val lines = Md.lines(filled)
        val props = FrontMatter.parseLines(lines).filter { it.key == "description" }
        val kept = lines.filterIndexed { i, _ -> props.none { i >= it.from && i < it.to } }
        v.write(rel, kept.joinToString("\n").let { s ->
            if (FrontMatter.parse(s).isEmpty() && FrontMatter.end(Md.lines(s)) == 1) Md.lines(s).drop(2).joinToString("\n") else s
        } + "\n")
    }

    fun applyTemplate(v: EngineVault, key: String, rel: String, answers: String) {
        val t = template(v, key)
        val filled = fill(t, Md.stem(rel), fields(t, true), answers)
        val lines = Md.lines(filled)
        val body = lines.drop(Md.bodyStart(lines)).joinToString("\n").trim('\n')
        synchronized(v) {
            val f = v.file(rel)
            var note = if (f.isFile) v.text(f) else ""
            val have = FrontMatter.parse(note).map { it.key }.toSet()
            val ops = JSONArray()
            for (p in FrontMatter.parseLines(lines)) {
                if (p.key in have || p.key == "description" || p.nested) continue
                ops.put(if (p.items.isNotEmpty()) JSONObject().put("op", "list").put("key", p.key).put("items", JSONArray(p.items))
                    else JSONObject().put("op", "set").put("key", p.key).put("value", p.value))
            }
            if (ops.length() > 0) note = FrontMatter.apply(note, ops)
            if (body.isNotEmpty()) note = note.trimEnd('\n') + (if (note.isBlank()) "" else "\n\n") + body + "\n"
            v.write(rel, note)
        }
    }

    // ---- flash cards: lines `question :: answer`; reviews kept per replica in .ralvaza/flash/ ----

    private class Card(val note: String, val title: String, val id: String, val q: String, val a: String)

    private fun cards(v: EngineVault, only: String? = null): List<Card> {
        val out = ArrayList<Card>()
        for (rel in if (only != null) listOf(only) else v.notes()) {
            val text = runCatching { v.text(rel) }.getOrNull() ?: continue
            if (!text.contains("::")) continue
            val lines = Md.lines(text)
            val code = Md.codeLines(lines)
            val title = Md.title(text).ifEmpty { Md.stem(rel) }
            val ids = HashMap<String, Int>()
            for (i in lines.indices) {
                if (code[i]) continue
                val l = lines[i]
                val k = l.indexOf("::")
                if (k <= 0) continue
                val q = Md.plain(l.substring(0, k)).trim()
                val a = l.substring(k + 2).trim()
                if (q.isEmpty() || a.isEmpty()) continue
                val h = MessageDigest.getInstance("SHA-1").digest(Md.fold(q).toByteArray())
                    .take(5).joinToString("") { "%02x".format(it) }
                val n = ids.merge(h, 1, Int::plus)!!
                out.add(Card(rel, title, if (n == 1) h else "$h-$n", q, a))
            }
        }
        return out
    }

    private fun flashDir(v: EngineVault) = File(v.root, ".ralvaza/flash")

    /** The latest review state of every card, over all replicas. */
    private fun states(v: EngineVault): Map<String, JSONObject> {
        val out = HashMap<String, JSONObject>()
        for (f in flashDir(v).listFiles() ?: emptyArray()) {
            val o = runCatching { JSONObject(f.readText()) }.getOrNull() ?: continue
            for (k in o.keys()) {
                val s = o.getJSONObject(k)
                val cur = out[k]
                if (cur == null || cur.optString("last") < s.optString("last")) out[k] = s
            }
        }
        return out
    }

    /** Days until the next review for each grade 1..4. */
    private fun intervals(s: JSONObject?): List<Int> {
        val iv = s?.optInt("interval") ?: 0
        val ease = s?.optDouble("ease", 2.5) ?: 2.5
        return if (iv <= 0) listOf(0, 1, 1, 4)
        else {
            val good = maxOf(iv + 1, Math.round(iv * ease).toInt())
            listOf(0, maxOf(1, Math.round(iv * 1.2).toInt()), good, maxOf(good + 1, Math.round(iv * ease * 1.3).toInt()))
        }
    }

    fun flashDue(v: EngineVault, nowIso: String, limit: Int): String {
        val now = Instant.parse(nowIso)
        val st = states(v)
        val due = cards(v).mapNotNull { c ->
            val s = st["${c.note}|${c.id}"]
            val at = s?.optString("due")?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: Instant.EPOCH
            if (at.isAfter(now)) null else Triple(c, at, s)
        }.sortedBy { it.second }
        val a = JSONArray()
        for ((c, _, s) in due.take(limit)) {
            a.put(JSONObject().put("note", c.note).put("title", c.title).put("card", c.id).put("q", c.q)
                .put("a", c.a).put("intervals", JSONArray(intervals(s))))
        }
        return JSONObject().put("cards", a).toString()
    }

    fun flashIntervals(v: EngineVault, note: String, id: String): String {
        if (cards(v, note).none { it.id == id }) throw EngineError("missing")
        return JSONObject().put("intervals", JSONArray(intervals(states(v)["$note|$id"]))).toString()
    }

    fun flashAnswer(v: EngineVault, note: String, id: String, grade: Int, nowIso: String, replica: String): Int {
        if (grade !in 1..4) throw EngineError("invalid-grade")
        if (cards(v, note).none { it.id == id }) throw EngineError("missing")
        val now = Instant.parse(nowIso)
        val key = "$note|$id"
        synchronized(v) {
            val s = states(v)[key]
            val days = intervals(s)[grade - 1]
            val ease = ((s?.optDouble("ease", 2.5) ?: 2.5) + listOf(-0.2, -0.15, 0.0, 0.15)[grade - 1]).coerceAtLeast(1.3)
            val dir = flashDir(v).apply { mkdirs() }
            val f = File(dir, replica.replace(Regex("[^A-Za-z0-9-]"), "_") + ".json")
            val mine = if (f.isFile) JSONObject(f.readText()) else JSONObject()
            mine.put(key, JSONObject().put("interval", days).put("ease", ease).put("last", now.toString())
                .put("due", now.plus(Duration.ofDays(days.toLong())).toString())
                .put("reps", (s?.optInt("reps") ?: 0) + 1))
            f.writeText(mine.toString())
        }
        return 1
    }
}

/** Line-ending helper for texts read from disk. */
internal object NoteNewline {
    fun lf(t: String): String = t.removePrefix("\uFEFF").replace("\r\n", "\n")
}
