/*
 * Flushes the pending writes for one note key, then suspends until they finish.
 */
package br.com.ralvaza

/**
 * Faz o flush das escritas pendentes da nota e aguarda a gravação terminar.
 */
internal class FlushAndAwaitWrites(private val chave: String) {
    suspend operator fun invoke() {
        NoteWrites.flush(chave)
        NoteWrites.await(chave)
    }
}
