/*
 * Keeps a sync history for each space in one private SharedPreferences file, with every key
 * prefixed by the space id and "|". record stores the outcome of a pass and hands its anomalies to
 * CloudNoticeStore. read rebuilds a CloudSyncState from the same keys, using defaults where they
 * are absent, and forget clears one space.
 */
package br.com.ralvaza

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * Histórico POR ESPAÇO: último sucesso (tela de nuvem)
 * e o que ficou na espera do não-medido. SP "ralvaza-nuvem-sync".
 */
object CloudSyncLog {
    private const val PREFS = "ralvaza-nuvem-sync"

    fun record(ctx: Context, spaceId: String, r: CloudSyncResult, now: Long = System.currentTimeMillis()) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ed = sp.edit()
        // The timestamp only moves on a fine result, so a failed pass keeps the last success time
        // while its error code replaces the stored one.
        if (r.fine) ed.putLong("$spaceId|ok", now)
        // "deferred" conta como sucesso: fica gravado como "ok", não como erro.
        ed.putString("$spaceId|code", if (r.fine) "ok" else r.code)
            .putString("$spaceId|espera", JSONArray(r.waitingUnmetered).toString())
            .putInt("$spaceId|remocao", r.removal?.count ?: 0)
            .apply()
        // O histórico do cofre também registra os achados desta passada.
        CloudNoticeStore.recordHealth(ctx, spaceId, r.anomalies, now)
    }

    fun read(ctx: Context, spaceId: String): CloudSyncState {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val waiting = runCatching {
            val a = JSONArray(sp.getString("$spaceId|espera", "[]"))
            List(a.length()) { a.getString(it) }
        }.getOrDefault(emptyList())
        return CloudSyncState(
            lastOk = sp.getLong("$spaceId|ok", 0L),
            code = sp.getString("$spaceId|code", "") ?: "",
            waiting = waiting,
            removalCount = sp.getInt("$spaceId|remocao", 0),
        )
    }

    /** Apaga todos os registros do espaço no SP. */
    fun forget(ctx: Context, spaceId: String) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ed = sp.edit()
        // The prefix includes the separator, so forgetting space "a" leaves the keys of space "ab"
        // untouched.
        sp.all.keys.filter { it.startsWith("$spaceId|") }.forEach { ed.remove(it) }
        ed.apply()
    }
}
