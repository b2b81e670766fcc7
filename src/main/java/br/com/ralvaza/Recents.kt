/*
 * Keeps each vault's recently opened notes, most recent first, as a JSON string array under the
 * vault id in private SharedPreferences. add moves a note to the front and caps the list; forget
 * drops a note and everything under it when the path is a folder.
 */
package br.com.ralvaza

import android.content.Context
import org.json.JSONArray

/** Notas abertas recentemente, por cofre: a mais recente primeiro. */
object Recents {
    private const val PREFS = "ralvaza-recentes"
    private const val MAX = 50

    fun list(ctx: Context, vaultId: String): List<String> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(vaultId, null)
            ?: return emptyList()
        // An unreadable value counts as empty, so the next add overwrites it.
        return runCatching {
            val arr = JSONArray(raw)
            List(arr.length()) { arr.getString(it) }
        }.getOrDefault(emptyList())
    }

    private fun store(ctx: Context, vaultId: String, list: List<String>) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(vaultId, JSONArray(list).toString()).apply()
    }

    /** Põe [rel] na frente; um caminho já presente não se repete. */
    fun add(ctx: Context, vaultId: String, rel: String) {
        if (rel.isEmpty()) return
        store(ctx, vaultId, (listOf(rel) + list(ctx, vaultId).filter { it != rel }).take(MAX))
    }

    /** Tira [rel] e, se for pasta, tudo abaixo dela. */
    fun forget(ctx: Context, vaultId: String, rel: String) =
        store(ctx, vaultId, list(ctx, vaultId).filterNot { it == rel || it.startsWith("$rel/") })
}
