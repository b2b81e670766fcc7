/*
 * Clones a git repository into a uniquely named temporary folder under vaults and turns the native
 * JSON reply into a SyncResult. Only after a successful clone does it register a Space and move
 * the folder into that Space's directory. On any failure the temporary folder is deleted and a
 * null Space is returned with the result, so callers must check the first element.
 */
package br.com.ralvaza

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Pastas temporárias de clones ainda em curso neste processo; a abertura de um cofre não as apaga. */
internal val clonesEmCurso: MutableSet<File> = java.util.concurrent.ConcurrentHashMap.newKeySet()

/** Clona um repositório git como novo cofre. */
internal suspend fun Vault.Companion.cloneSpace(
    context: Context, url: String, user: String, token: String,
    name: String, authorName: String, authorEmail: String,
): Pair<Space?, SyncResult> = withContext(Dispatchers.IO) {
    ensureInit(context)
    // Clona numa pasta temporária dentro de "vaults" e só depois renomeia pro destino.
    val temp = File(context.filesDir, "vaults/.clone-${UUID.randomUUID().toString().take(8)}")
    // Marked as in use until it is renamed or deleted, so opening another vault meanwhile keeps it.
    clonesEmCurso.add(temp)
    temp.parentFile?.mkdirs()
    // The native clone replies with a JSON string. Missing keys fall back to the opt defaults
    // (false, empty string, 0), and a missing copies array becomes an empty list.
    val json = JSONObject(Native.gitClone(url, temp.absolutePath, user, token))
    val copies = json.optJSONArray("copies") ?: JSONArray()
    val result = SyncResult(
        json.optBoolean("ok"),
        json.optString("errorCode"),
        json.optString("error"),
        json.optBoolean("committed"),
        json.optInt("received"),
        json.optBoolean("pushed"),
        List(copies.length()) { copies.getString(it) },
    )
    if (!result.ok) {
        temp.deleteRecursively()
        clonesEmCurso.remove(temp)
        return@withContext null to result
    }
    val space = Spaces.add(context, name, url)
    val destination = Spaces.dir(context, space.id)
    // Anything already at the destination is cleared first, since renameTo can fail when the
    // target exists.
    destination.deleteRecursively()
    val renomeado = temp.renameTo(destination)
    clonesEmCurso.remove(temp)
    if (!renomeado) {
        // Rename falhou: desfaz o registro do Space pra não deixar um cofre registrado sem conteúdo.
        temp.deleteRecursively()
        Spaces.remove(context, space.id)
        return@withContext null to result.copy(ok = false, errorCode = "failed")
    }
    if (authorName.isNotBlank() || authorEmail.isNotBlank()) {
        // Author settings are applied only when at least one is non-blank, and errors are
        // swallowed so the clone still counts as successful.
        runCatching { Native.gitSetAuthorAt(destination.absolutePath, authorName.trim(), authorEmail.trim()) }
    }
    space to result
}
