/*
 * Reads git details for a Space's folder, returning an empty GitInfo without calling native code
 * when that folder is missing.
 */
package br.com.ralvaza

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Vault.Companion.gitInfoAt(context: Context, space: Space): GitInfo =
    withContext(Dispatchers.IO) {
        val directory = Spaces.dir(context, space.id)
        if (!directory.isDirectory) return@withContext GitInfo(false, "", "", 0)
        GitInfo.parse(Native.gitInfoAt(directory.absolutePath))
    }
