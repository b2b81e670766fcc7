/*
 * Counts running syncs per kind in an array indexed by ordinal and publishes the kinds with a
 * positive count as a StateFlow set. Both updates run under the object's lock, so counts and the
 * published set change together; track pairs the calls around a block.
 */
package br.com.ralvaza

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * "Sincronizando…" na UI.
 *
 * Quem sincroniza anuncia "comecei X" / "terminei X" aqui, só com o SyncKind; a UI observa o
 * conjunto de kinds ativos. Contagem por kind: execuções sobrepostas do mesmo kind mantêm o
 * kind ativo até a última terminar.
 */
object SyncRunning {
    private val counts = IntArray(SyncKind.entries.size)
    private val _state = MutableStateFlow<Set<SyncKind>>(emptySet())
    val state: StateFlow<Set<SyncKind>> = _state.asStateFlow()

    @Synchronized fun started(kind: SyncKind) { counts[kind.ordinal]++; publish() }

    @Synchronized fun finished(kind: SyncKind) {
        // The guard keeps an unmatched finished from pushing a count below zero.
        if (counts[kind.ordinal] > 0) counts[kind.ordinal]--
        publish()
    }

    private fun publish() {
        _state.value = SyncKind.entries.filter { counts[it.ordinal] > 0 }.toSet()
    }

    /** Marca começo/fim em volta do bloco; o fim é marcado também em exceção (finally). */
    inline fun <T> track(kind: SyncKind, block: () -> T): T {
        started(kind)
        try {
            return block()
        } finally {
            finished(kind)
        }
    }
}
