/*
 * Opens the vault for a Space and keeps at most one open Vault in Vault.aberto, guarded by
 * initLock. The open vault is reused when its root matches. Otherwise leftover clone folders (not
 * those of a clone still running) are removed, a persistent replica id is loaded or created, and a
 * second check under the lock either reuses a vault opened meanwhile or opens a new native handle.
 * After a newly opened or re-checked vault is returned, the call sets its daily folder and purges
 * old trash.
 */
package br.com.ralvaza

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Abre (cria se faltar) o cofre de um Space. Idempotente: reabrir o mesmo devolve o existente. */
internal suspend fun Vault.Companion.open(context: Context, space: Space = Spaces.current(context)): Vault = withContext(Dispatchers.IO) {
    ensureInit(context)
    val dir = Spaces.dir(context, space.id)
    dir.mkdirs()

    // Se o cofre deste Space já é o aberto, reaproveita.
    val existing = synchronized(initLock) {
        val current = aberto
        if (current != null && current.root == dir) current else null
    }
    if (existing != null) return@withContext existing

    // Remove clones temporários que tenham sobrado em vaults/; os de um clone ainda em curso ficam.
    File(context.filesDir, "vaults").listFiles()?.filter { it.name.startsWith(".clone-") && it !in clonesEmCurso }?.forEach {
        it.deleteRecursively()
    }

    // Identificador da réplica: lido das prefs, ou gerado e salvo na primeira vez.
    // Lido fora da seção crítica.
    val prefs = context.getSharedPreferences("ralvaza", Context.MODE_PRIVATE)
    val replica = prefs.getString("replica", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("replica", it).apply() }

    // Re-check após o I/O de prefs: outra corrotina pode ter terminado o open
    // enquanto a nossa lia o replica.
    synchronized(initLock) {
        // Returning the vault found here keeps two racing calls from opening a second native
        // handle on the same folder.
        val alreadyOpened = aberto
        if (alreadyOpened != null && alreadyOpened.root == dir) alreadyOpened
        else Vault(dir, Native.vaultOpen(dir.absolutePath), replica).also { opened ->
            Vault.aberto = opened
        }
    }.also { vault ->
        // Pasta de diárias vem da config (DailyFolderPrefs). Se ela for recusada,
        // tenta a raiz (""); se isso também falhar, fica "".
        vault.dailyFolder = runCatching {
            // This runs outside the lock, including for a vault another coroutine just opened.
            // dailyFolder takes whatever value the native call returns, with "" as the last
            // fallback.
            Native.setDailyFolder(vault.handle, DailyFolderPrefs.get(context, vault.id))
        }.recoverCatching {
            Native.setDailyFolder(vault.handle, "")
        }.getOrDefault("")

        // Purga da lixeira na abertura, com o corte de idade de TrashRules; falhas são ignoradas.
        runCatching {
            val trashDir = Spaces.trashDirFor(dir)
            if (trashDir.isDirectory) {
                // The age cutoff is derived from the current time by TrashRules. The purge runs
                // only when the trash directory exists, and any exception is dropped.
                Native.trashPurge(
                    vault.handle,
                    trashDir.absolutePath,
                    "",
                    TrashRules.cutoff(System.currentTimeMillis()),
                )
            }
        }
    }
}
