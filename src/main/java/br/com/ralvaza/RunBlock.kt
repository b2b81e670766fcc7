package br.com.ralvaza

/** Runs one suspending transition body, returning the ActState it produced. */
internal suspend fun runBlock(block: suspend () -> ActState): ActState = block()
