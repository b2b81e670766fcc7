/*
 * Stores one daily-note folder per vault id in private SharedPreferences, keyed by the vault id
 * itself and normalized on save. The vault form applies the folder to the open vault first and
 * stores it only when the core accepts it.
 */
package br.com.ralvaza

import android.content.Context

/** A pasta dos daily notes, por vault - hábito pessoal, fica neste aparelho. Mudar não move arquivo nenhum. */
object DailyFolderPrefs {
    private const val PREFS = "ralvaza-diario"

    /**
     * A vault with nothing saved yields the empty string, never null.
     */
    fun get(ctx: Context, vaultId: String): String =
        ctx.getSharedPreferences(PREFS, 0).getString(vaultId, null) ?: ""

    fun set(ctx: Context, vaultId: String, folder: String) {
        ctx.getSharedPreferences(PREFS, 0).edit()
            .putString(vaultId, DailyFolder.normalize(folder)).apply()
    }

    /**
     * Applies the folder to the open vault and, when the core accepts it, keeps what the core put
     * in effect. False when the core refuses the folder; nothing is saved then.
     */
    suspend fun set(ctx: Context, vault: Vault, folder: String): Boolean {
        val efetiva = runCatching { vault.setDailyFolder(folder) }.getOrElse { return false }
        set(ctx, vault.id, efetiva)
        return true
    }
}
