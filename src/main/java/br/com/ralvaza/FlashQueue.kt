/*
 * Edits a review session's card queue in place: answer consumes the head card and, for grade 1,
 * requeues a copy with empty intervals; refresh later swaps in new intervals for that copy, found
 * by reference.
 */
package br.com.ralvaza

/**
 * A fila de uma sessão de revisão.
 *
 * A nota 1 joga o cartão de volta para o fim da fila; os outros botões
 * tiram o cartão de vez.
 */
object FlashQueue {

    /**
     * Tira o primeiro cartão da fila. Com a nota 1, ele volta para o fim e é
     * devolvido; senão devolve `null`.
     */
    fun answer(fila: MutableList<FlashCard>, grade: Int): FlashCard? {
        // Precondition: the queue is non-empty, since removeAt(0) throws otherwise.
        val card = fila.removeAt(0)
        if (grade != 1) return null
        // Os intervalos vão vazios para serem recalculados.
        val reaberto = card.copy(intervals = emptyList())
        fila.add(reaberto)
        return reaberto
    }

    /**
     * Troca os intervalos de um cartão já na fila (procurado pela identidade).
     */
    fun refresh(fila: MutableList<FlashCard>, card: FlashCard, intervals: List<Int>) {
        val i = fila.indexOfFirst { it === card }
        if (i >= 0) fila[i] = card.copy(intervals = intervals)
    }
}
