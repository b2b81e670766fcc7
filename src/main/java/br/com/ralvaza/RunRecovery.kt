package br.com.ralvaza

/** Runs one suspending recovery step, returning its result. */
internal suspend fun runRecovery(block: suspend () -> RecoveryStep): RecoveryStep = block()
