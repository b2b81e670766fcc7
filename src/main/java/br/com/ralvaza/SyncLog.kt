/*
 * Keeps per-vault sync status in a private SharedPreferences file, under keys made of the vault
 * id, a bar and a suffix. record stores an outcome, read rebuilds it as a SyncState, and seen
 * drops one conflict copy; both writers call read first, so the stored JSON array is the list they
 * edit.
 */
package br.com.ralvaza

import android.content.Context
import org.json.JSONArray

/**
 * Estado por cofre em SharedPreferences: último OK, último erro e cópias de conflito.
 * Listas gravadas em JSON.
 */
object SyncLog {
    private const val PREFS = "ralvaza-sync"

    fun record(ctx: Context, vaultId: String, r: SyncResult) {
        // A deferred result leaves any earlier timestamp, error or copies untouched.
        if (r.errorCode == "deferred") return // adiado: não registra nada
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ed = sp.edit()
        if (r.ok) {
            // OK apaga o erro. Cópias: acumula (dedupe) e ficam até o usuário ver.
            ed.putLong("$vaultId|ok", System.currentTimeMillis()).remove("$vaultId|err")
            if (r.copies.isNotEmpty()) {
                // Stored [a, b] plus new [b, c] gives [a, b, c], keeping first-seen order.
                val merged = (read(ctx, vaultId).copies + r.copies).distinct()
                ed.putString("$vaultId|copias", JSONArray(merged).toString())
            }
        } else {
            // A failure keeps the last success time and copies; an empty code becomes "failed" so
            // it never reads as no error.
            ed.putString("$vaultId|err", r.errorCode.ifEmpty { "failed" })
        }
        ed.apply()
    }

    fun read(ctx: Context, vaultId: String): SyncState {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val copies = runCatching {
            val a = JSONArray(sp.getString("$vaultId|copias", "[]"))
            (0 until a.length()).map { a.getString(it) }
        }.getOrDefault(emptyList())
        return SyncState(
            lastOk = sp.getLong("$vaultId|ok", 0L),
            errorCode = sp.getString("$vaultId|err", "") ?: "",
            copies = copies,
        )
    }

    /** Usuário viu uma cópia de conflito: remove da lista pendente. */
    fun seen(ctx: Context, vaultId: String, copy: String) {
        val kept = read(ctx, vaultId).copies.filter { it != copy }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("$vaultId|copias", JSONArray(kept).toString())
            .apply()
    }
}
