/*
 * Holds what the widgets show and converts it to and from JSON. build applies the lock and the
 * caps on tasks and pins. encode writes an object tagged with VERSION, and decode reads it back.
 * withoutTask lets a caller drop one task by path and title without rebuilding.
 */
package br.com.ralvaza

import org.json.JSONArray
import org.json.JSONObject

/** O que os widgets mostram, serializado em JSON. */
data class Snapshot(
    val space: String,
    val total: Int,
    val tasks: List<SnapshotTask>,
    val pins: List<String>,
    val reminders: List<SnapshotReminder>,
) {
    /** Cópia sem a tarefa indicada e os lembretes dela, com o total reduzido em um. */
    fun withoutTask(path: String, title: String): Snapshot = copy(
        total = (total - 1).coerceAtLeast(0),
        tasks = tasks.filterNot { it.path == path && it.title == title },
        reminders = reminders.filterNot { it.path == path && it.title == title },
    )

    /**
     * Field names here must match the ones decode reads.
     */
    fun encode(): String = JSONObject().put("v", VERSION).put("space", space).put("total", total)
        .put("tasks", JSONArray(tasks.map { JSONObject().put("path", it.path).put("line", it.line).put("title", it.title).put("due", it.due) }))
        .put("pins", JSONArray(pins))
        .put("reminders", JSONArray(reminders.map { JSONObject().put("key", it.key).put("title", it.title).put("path", it.path).put("due", it.due).put("time", it.time) }))
        .toString()

    companion object {
        const val VERSION = 1
        const val MAX_TASKS = 5
        const val MAX_PINS = 3

        // A lock hides total, tasks and pins, but upcoming reminders still pass through in full.
        // Of 8 open tasks only the first 5 are kept, while total still reports 8.
        fun build(space: String, locked: Boolean, open: OpenTasks, pins: List<String>, upcoming: List<Reminder>): Snapshot = Snapshot(
            space = space,
            // Trancado: nem a quantidade sai no snapshot
            total = if (locked) 0 else open.total,
            tasks = if (locked) emptyList() else open.tasks.take(MAX_TASKS).map { SnapshotTask(it.path, it.line, it.title, it.due) },
            pins = if (locked) emptyList() else pins.take(MAX_PINS),
            reminders = upcoming.map { SnapshotReminder(it.key, it.title, it.path, it.due, it.time) },
        )

        // Any missing required key or malformed JSON throws inside runCatching and yields null.
        // due, time and the reminder path are read with optString, so they may be absent.
        fun decode(json: String): Snapshot? = runCatching {
            val o = JSONObject(json)
            // A snapshot written with a higher v than VERSION is rejected rather than parsed with
            // the current layout.
            if (o.getInt("v") > VERSION) return@runCatching null // formato de outra versão: melhor vazio que lido errado
            val tasks = o.getJSONArray("tasks"); val pins = o.getJSONArray("pins"); val reminders = o.getJSONArray("reminders")
            Snapshot(
                space = o.getString("space"),
                total = o.getInt("total"),
                tasks = (0 until tasks.length()).map { i -> with(tasks.getJSONObject(i)) { SnapshotTask(getString("path"), getInt("line"), getString("title"), optString("due")) } },
                pins = (0 until pins.length()).map { pins.getString(it) },
                reminders = (0 until reminders.length()).map { i -> with(reminders.getJSONObject(i)) { SnapshotReminder(getString("key"), getString("title"), optString("path"), getString("due"), optString("time")) } },
            )
        }.getOrNull()
    }
}
