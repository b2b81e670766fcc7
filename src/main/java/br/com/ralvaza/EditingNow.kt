/*
 * Tracks which note each editor screen has open in a concurrent map keyed by screen; set and clear
 * change it and then always fire onChange, and path returns whichever value the map iterates
 * first.
 */
package br.com.ralvaza

import java.util.concurrent.ConcurrentHashMap

/**
 * Registro de notas abertas para edição, por EDITOR/TELA ([set] recebe a
 * chave da tela), para que dois editores vivos ao mesmo tempo não se
 * sobrescrevam. [path] devolve uma das notas registradas, ou "" se nada
 * estiver registrado. [onChange] dispara quando o conjunto muda.
 */
object EditingNow {
    /** chamado (na thread que chamou set/clear) quando o conjunto de abertas muda */
    @Volatile
    var onChange: (() -> Unit)? = null

    private val porTela = ConcurrentHashMap<String, String>()

    /** rel ou vazio pra limpar */
    fun set(session: String, rel: String) {
        // An empty rel unregisters the screen, so stored values are never empty.
        if (rel.isEmpty()) porTela.remove(session) else porTela[session] = rel
        onChange?.invoke()
    }

    fun clear(session: String) {
        porTela.remove(session)
        onChange?.invoke()
    }

    /** primeira nota registrada — "" se nenhum editor está aberto */
    fun path(): String = porTela.values.firstOrNull() ?: ""
}
