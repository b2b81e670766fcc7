/*
 * Tracks whether each board column is open: columns toggled here are kept in a Compose state map,
 * and the rest are read from HomeSections.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf

/** Estado aberto/fechado (persistido) das colunas do quadro. */
internal class BoardColumns(
    private val ctx: Context,
    private val vaultId: String,
    private val rel: String,
) {
    private val estado = mutableStateMapOf<String, Boolean>()
    /**
     * The key includes rel, so columns with the same name in different notes are stored
     * separately.
     */
    private fun chave(nome: String): String = "quadro|$rel|$nome"

    fun isOpen(nome: String): Boolean = estado[nome] ?: HomeSections.isOpen(ctx, vaultId, chave(nome))

    fun toggle(nome: String) {
        val z = !isOpen(nome)
        estado[nome] = z
        HomeSections.setOpen(ctx, vaultId, chave(nome), z)
    }
}
