/*
 * Keeps a queue of pending recordings as one JSON array under a single SharedPreferences key, with
 * each entry holding its space, rel and note. add appends to the array, and take drains the
 * entries of one space and writes back the rest.
 */
package br.com.ralvaza

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fila local de gravações pendentes. Vive em SharedPreferences e é escopada por cofre.
 */
object PendingRecordings {
    private const val PREFS = "ralvaza-gravacoes"
    private const val KEY = "lista"

    /** Agenda uma gravação do cofre `spaceId`. */
    fun add(ctx: Context, spaceId: String, rel: String, note: String = "") {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Fila ilegível começa vazia.
        val arr = runCatching { JSONArray(prefs.getString(KEY, "[]")) }.getOrDefault(JSONArray())
        arr.put(JSONObject().put("space", spaceId).put("rel", rel).put("note", note))
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // new array, so a take made right after sees it.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    /** Devolve e REMOVE as gravações do cofre informado. */
    fun take(ctx: Context, spaceId: String): List<PendingRecording> {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = runCatching { JSONArray(prefs.getString(KEY, "[]")) }.getOrDefault(JSONArray())
        val mia = mutableListOf<PendingRecording>()
        val resto = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.optString("space") == spaceId) {
                mia += PendingRecording(o.optString("rel"), o.optString("note"))
            } else {
                resto.put(o)
            }
        }
        // Entries of other spaces keep their order in resto, which replaces the whole array even
        // when no entry matched.
        prefs.edit().putString(KEY, resto.toString()).apply()
        return mia
    }
}
