/*
 * Keeps the space list as JSON in private preferences, with the current id under a separate key,
 * and maps ids to folders. Every mutator reads the whole list through all, edits it and writes it
 * all back.
 */
package br.com.ralvaza

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

object Spaces {

    const val LEGACY = "vault"

    private const val PREFS = "ralvaza-espacos"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The legacy id maps to files/vault; any other id maps to files/vaults/<id>.
     */
    fun dir(ctx: Context, id: String): File = if (id == LEGACY) File(ctx.filesDir, "vault")
    else File(File(ctx.filesDir, "vaults"), id)

    // Trash lives beside the legacy vault, one level above "vaults".
    fun trashDirFor(root: File): File {
        var base = root.parentFile ?: root
        // For files/vaults/abc, base climbs to files, giving files/trash/abc; files/vault also
        // gives files/trash/vault.
        if (base.name == "vaults") base = base.parentFile ?: base
        return File(File(base, "trash"), root.name)
    }

    fun all(ctx: Context): List<Space> {
        val salvo = prefs(ctx).getString("lista", null)
        // Bad JSON, or an entry without id or name, discards the whole stored list.
        val lista = salvo?.let { runCatching {
            val arr = JSONArray(it)
            val out = ArrayList<Space>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(Space(o.getString("id"), o.getString("name"), o.optString("remote")))
            }
            out
        }.getOrDefault(emptyList()) } ?: emptyList()
        // An empty result seeds and saves the legacy space, so all never returns empty and first()
        // is safe.
        if (lista.isNotEmpty()) return lista
        val padrao = listOf(Space(LEGACY, "RalvaZa"))
        save(ctx, padrao)
        return padrao
    }

    private fun save(ctx: Context, lista: List<Space>) {
        val arr = JSONArray()
        for (s in lista) arr.put(
            JSONObject().put("id", s.id).put("name", s.name).put("remote", s.remote)
        )
        prefs(ctx).edit().putString("lista", arr.toString()).apply()
    }

    fun current(ctx: Context): Space {
        val lista = all(ctx)
        val id = prefs(ctx).getString("atual", null)
        return lista.firstOrNull { it.id == id } ?: lista.first()
    }

    fun setCurrent(ctx: Context, id: String) {
        prefs(ctx).edit().putString("atual", id).apply()
    }

    fun add(ctx: Context, name: String, remote: String = ""): Space {
        // The id is 12 characters of a random UUID; the folder is made before saving.
        val s = Space(UUID.randomUUID().toString().take(12), name, remote)
        dir(ctx, s.id).mkdirs()
        save(ctx, all(ctx) + s)
        return s
    }

    fun rename(ctx: Context, id: String, name: String) {
        save(ctx, all(ctx).map { if (it.id == id) it.copy(name = name) else it })
    }

    fun setRemote(ctx: Context, id: String, remote: String) {
        save(ctx, all(ctx).map { if (it.id == id) it.copy(remote = remote) else it })
    }

    fun remove(ctx: Context, id: String): Boolean {
        val lista = all(ctx)
        // The last space is never removed; false reports that.
        if (lista.size <= 1) return false
        dir(ctx, id).deleteRecursively()
        trashDirFor(dir(ctx, id)).deleteRecursively()
        val restante = lista.filter { it.id != id }
        save(ctx, restante)
        if (prefs(ctx).getString("atual", null) == id) setCurrent(ctx, lista.first { it.id != id }.id)
        return true
    }

    fun nameFromUrl(url: String): String {
        val base = url.trimEnd('/').substringAfterLast('/').substringAfterLast(':')
        return base.removeSuffix(".git").ifEmpty { "RalvaZa" }
    }
}
