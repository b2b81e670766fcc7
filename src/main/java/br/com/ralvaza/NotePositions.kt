/*
 * Stores the last reading position of each note in SharedPreferences as a JSON array, where each
 * element is itself an array of vault, rel, cursor and scroll. Every public call reloads the whole
 * list and passes the lookup or change to PositionList. Calls that change the list then write the
 * whole list back. If the stored text cannot be parsed, it is read as an empty list, so the next
 * save overwrites the unreadable data.
 */
package br.com.ralvaza

import android.content.Context
import org.json.JSONArray

/**
 * Persistência da última posição de leitura por nota: SharedPreferences (um JSONArray na chave
 * "lista", limitado a 200 entradas via [PositionList]).
 *
 * Chave incorpora o cofre (vaultId): a mesma nota (rel) em cofres diferentes guarda posições
 * independentes. Posição é estado local desta instalação.
 */
object NotePositions {
    private const val PREFS = "ralvaza-posicoes"
    private const val KEY = "lista"
    private const val MAX = 200

    private fun load(ctx: Context): List<PositionList.Entry> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map {
                val e = arr.getJSONArray(it)
                // Field order must match store: vault, rel, cursor and scroll. Scroll goes through
                // a double because that is how store writes it.
                PositionList.Entry(e.getString(0), e.getString(1), e.getInt(2), e.getDouble(3).toFloat())
            }
        } catch (_: Throwable) { emptyList() }
    }

    private fun store(ctx: Context, list: List<PositionList.Entry>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONArray().put(it.vault).put(it.rel).put(it.cursor).put(it.scroll.toDouble())) }
        // apply commits asynchronously, so this returns before the preferences reach disk.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }

    fun get(ctx: Context, vaultId: String, rel: String): PositionList.Entry? {
        // An empty rel means there is no note, so nothing is read.
        if (rel.isEmpty()) return null
        return PositionList.find(load(ctx), vaultId, rel)
    }

    fun save(ctx: Context, vaultId: String, rel: String, cursor: Int? = null, scroll: Float? = null) {
        // An empty rel is ignored here too, so no entry is ever saved for it.
        if (rel.isEmpty()) return
        store(ctx, PositionList.put(load(ctx), vaultId, rel, cursor, scroll, MAX))
    }

    /**
     * Unlike get and save, rename and forget do not check for an empty rel.
     */
    fun rename(ctx: Context, vaultId: String, from: String, to: String) =
        store(ctx, PositionList.rename(load(ctx), vaultId, from, to))

    fun forget(ctx: Context, vaultId: String, rel: String) =
        store(ctx, PositionList.forget(load(ctx), vaultId, rel))
}
