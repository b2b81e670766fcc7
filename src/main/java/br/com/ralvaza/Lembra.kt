/*
 * Keeps the recent search queries of each vault: lembra puts the current query at the head of
 * the list in memory and stores the list as a JSON string array under the vault id in private
 * SharedPreferences. buscasRecentes reads it back, and esqueceBuscas empties it.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONArray

private const val PREFS_BUSCAS = "ralvaza-buscas"

// Quantas consultas recentes ficam guardadas.
private const val MAX_BUSCAS = 10

/** Guarda a consulta atual no topo das recentes (sem repetir). Consulta em branco não conta. */
internal fun lembra(
    ctx: Context,
    vault: Vault,
    consulta: MutableState<String>,
    recentes: MutableState<List<String>>,
) {
    val q = consulta.value.trim()
    if (q.isEmpty()) return
    recentes.value = (listOf(q) + (recentes.value - q)).take(MAX_BUSCAS)
    ctx.getSharedPreferences(PREFS_BUSCAS, Context.MODE_PRIVATE).edit()
        .putString(vault.id, JSONArray(recentes.value).toString()).apply()
}

/** As consultas recentes do cofre, a mais nova primeiro. */
internal fun buscasRecentes(ctx: Context, vault: Vault): List<String> {
    val raw = ctx.getSharedPreferences(PREFS_BUSCAS, Context.MODE_PRIVATE).getString(vault.id, null)
        ?: return emptyList()
    return runCatching {
        val arr = JSONArray(raw)
        List(arr.length()) { arr.getString(it) }
    }.getOrDefault(emptyList())
}

/** Apaga as consultas recentes do cofre. */
internal fun esqueceBuscas(ctx: Context, vault: Vault, recentes: MutableState<List<String>>) {
    recentes.value = emptyList()
    ctx.getSharedPreferences(PREFS_BUSCAS, Context.MODE_PRIVATE).edit().remove(vault.id).apply()
}
