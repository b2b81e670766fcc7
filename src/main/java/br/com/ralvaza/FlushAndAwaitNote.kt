/*
 * Calls flush and then await on NoteWrites for the same key.
 */
package br.com.ralvaza

// Esgota as escritas pendentes da nota e espera que terminem antes de continuar.
internal suspend fun flushAndAwaitNote(chave: String) {
    NoteWrites.flush(chave); NoteWrites.await(chave)
}
