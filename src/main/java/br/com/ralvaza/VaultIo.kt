package br.com.ralvaza

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Roda o bloco de I/O em Dispatchers.IO. */
internal suspend fun <T> Vault.io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
