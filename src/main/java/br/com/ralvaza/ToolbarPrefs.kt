/*
 * Stores the toolbar order as a JSON array string in a private SharedPreferences file. get reads
 * it back and set writes it.
 */
package br.com.ralvaza

import android.content.Context
import org.json.JSONArray

/**
 * Persistência da ordem da barra do editor, num prefs próprio.
 * [set] com nulo remove a chave, e a ordem volta ao padrão.
 */
object ToolbarPrefs {
    private const val PREFS = "ralvaza-barra"
    private const val KEY = "ordem"

    /** A ordem salva, ou nulo (= padrão, ou salvo ilegível). */
    fun get(ctx: Context): List<String>? {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return null
        // Any parse error yields null, so a corrupt value behaves like no saved order.
        return runCatching {
            val a = JSONArray(raw)
            List(a.length()) { a.getString(it) }
        }.getOrNull()
    }

    /** Salva a ordem; nulo volta ao padrão. */
    fun set(ctx: Context, order: List<String>?) {
        val e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (order == null) e.remove(KEY)
        else e.putString(KEY, JSONArray(order).toString())
        // apply updates the in-memory values at once and writes to disk in the background.
        e.apply()
    }
}
