/*
 * Persists each vault's pins as a JSON string array under the vault id in private
 * SharedPreferences. toggle, rename and forget each read the list, transform it through PinList
 * and store the whole result.
 */
package br.com.ralvaza

import android.content.Context
import org.json.JSONArray

/**
 * Armazena os fixados em SharedPreferences, chaveados pelo id do cofre. A lógica da lista fica
 * em [PinList].
 */
object Pins {
    private const val PREFS = "ralvaza-fixados"

    fun list(ctx: Context, vaultId: String): List<String> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(vaultId, null)
            ?: return emptyList()
        // An unparsable stored value yields an empty list, so the next store overwrites it.
        return runCatching {
            val arr = JSONArray(raw)
            List(arr.length()) { arr.getString(it) }
        }.getOrDefault(emptyList())
    }

    private fun store(ctx: Context, vaultId: String, list: List<String>) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(vaultId, JSONArray(list).toString()).apply()
    }

    fun toggle(ctx: Context, vaultId: String, rel: String) =
        store(ctx, vaultId, PinList.toggle(list(ctx, vaultId), rel))

    fun rename(ctx: Context, vaultId: String, from: String, to: String) =
        store(ctx, vaultId, PinList.rename(list(ctx, vaultId), from, to))

    fun forget(ctx: Context, vaultId: String, rel: String) =
        store(ctx, vaultId, PinList.forget(list(ctx, vaultId), rel))
}
