/*
 * Treats a vault as empty when its root has no entries or cannot be listed.
 */
package br.com.ralvaza

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Vault.Companion.isEmpty(v: Vault): Boolean =
    withContext(Dispatchers.IO) { v.root.list().isNullOrEmpty() }
