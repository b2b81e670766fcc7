/*
 * Stores each vault's sort as its FolderSort key string, under the vaultId, in a separate
 * preferences file.
 */
package br.com.ralvaza

import android.content.Context

/**
 * A ordenação da lista guardada por [vaultId], em SharedPreferences à parte.
 */
object FolderSortPrefs {

    fun get(ctx: Context, vaultId: String): FolderSort {
        val key = ctx.getSharedPreferences("ralvaza-ordem", Context.MODE_PRIVATE)
            .getString(vaultId, null)
        // A missing entry yields null, which of maps to Name.
        return FolderSort.of(key)
    }

    fun set(ctx: Context, vaultId: String, sort: FolderSort) {
        ctx.getSharedPreferences("ralvaza-ordem", Context.MODE_PRIVATE)
            .edit().putString(vaultId, sort.key).apply()
    }
}
