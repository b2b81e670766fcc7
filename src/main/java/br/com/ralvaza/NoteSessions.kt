package br.com.ralvaza

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Estado compartilhado entre sessões: jobs em andamento e o mapa de
 * renames/remoções de rels.
 */
internal object NoteSessions {
    /** O escopo do processo, fora do ciclo de vida das telas. */
    private val scope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.Main.immediate,
    )

    /** Jobs em andamento, esperados por awaitAll. */
    private val jobs = ConcurrentHashMap.newKeySet<Job>()

    /** Roda o bloco no escopo do processo e o acompanha até terminar. */
    fun launch(block: suspend () -> Unit) {
        val job = scope.launch { block() }
        jobs.add(job)
        job.invokeOnCompletion { jobs.remove(job) }
    }

    /** Espera todos os jobs em andamento. */
    suspend fun awaitAll() {
        jobs.toList().joinAll()
    }

    /** de→para dos rels renomeados; "" marca um rel apagado. */
    private val destinos = ConcurrentHashMap<String, String>()

    fun renamed(from: String, to: String) {
        destinos[from] = to
        destinos.remove(to) // o destino deixa de ser redirecionado
    }

    fun deleted(rel: String) {
        destinos[rel] = ""
    }

    /** Um rel recriado deixa de ser redirecionado. */
    fun created(rel: String) {
        destinos.remove(rel)
    }

    /**
     * Segue a cadeia de renames até o fim (A→B, depois B→C), no máximo 32
     * passos; null se o rel foi apagado, já que o delete grava "" em vez de
     * remover a entrada.
     */
    fun current(rel: String): String? {
        var atual = rel
        repeat(32) {
            val sucessor = destinos[atual] ?: return atual
            if (sucessor.isEmpty()) return null
            atual = sucessor
        }
        return atual
    }

    /** A nota aberta que continua [rel] (renames seguidos); null se foi apagada. */
    fun isOpen(rel: String): String? = current(rel)

    /** O caminho atual de [rel] para quem o guardou antes (renames seguidos); null se foi apagada. */
    fun rev(rel: String): String? = current(rel)

    /** Chaves de escrita das telas de nota abertas agora, com quantas telas cada uma tem. */
    private val abertas = ConcurrentHashMap<String, Int>()

    /** Uma tela abriu a nota de chave [key]. */
    fun open(key: String) {
        abertas.merge(key, 1, Int::plus)
    }

    /** A tela que abriu [key] saiu. */
    fun close(key: String) {
        abertas.computeIfPresent(key) { _, n -> if (n > 1) n - 1 else null }
    }

    /** Alguma tela ainda mostra a nota de chave [key]. */
    fun isCurrent(key: String): Boolean = abertas.containsKey(key)
}
