/*
 * Remembers, per vault, whether each collapsible Home section is open, in a private
 * SharedPreferences file; the constants are the section keys callers pass in.
 */
package br.com.ralvaza

import android.content.Context

/**
 * Estado aberto/fechado das seções colapsáveis da Home, persistido por cofre.
 *
 * Seções sem estado salvo começam abertas.
 */
object HomeSections {
    private const val PREFS = "ralvaza-secoes"
    const val PINS = "fixados"
    const val FILES = "arquivos"
    const val RECENT = "recentes"
    const val TASKS = "pendencias"

    /**
     * Stored under "vaultId|key", so vault v1 with PINS reads "v1|fixados"; a missing entry reads
     * as true.
     */
    fun isOpen(ctx: Context, vaultId: String, key: String): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("$vaultId|$key", true)

    fun setOpen(ctx: Context, vaultId: String, key: String, open: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("$vaultId|$key", open).apply()
    }
}
