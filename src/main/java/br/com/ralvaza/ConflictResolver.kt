/*
 * What a conflict-copy bar runs before it resolves: the file's queued writes are flushed and
 * awaited, so the resolution reads what the editor last typed.
 */
package br.com.ralvaza

/** Antes de resolver o conflito, esgota as escritas da chave [writeKey]. */
fun conflictResolver(writeKey: String): suspend () -> Unit = { FlushAndAwaitWrites(writeKey)() }
