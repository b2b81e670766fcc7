/*
 * Keeps the user's backup folder and interval in private shared preferences, schedules a periodic
 * WorkManager job from them, and runs the backup by zipping each space's directory into a new
 * document in that folder. setFolder and setInterval store a value and then call schedule, which
 * reads the stored state back, so preferences are the only input to scheduling. runNow waits for
 * pending note writes, writes one zip per space, prunes older backups picked by BackupRules, and
 * records the count or the error for the UI. Folder access uses Storage Access Framework tree URIs
 * with persisted read and write grants.
 */
package br.com.ralvaza

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Pastas de backup escolhidas pelo usuário. Configuração e estado local do
// último backup ficam em prefs próprias.
object Backups {
    private const val PREFS = "ralvaza-backup"
    /**
     * Unique work name shared by enqueue and cancel, so rescheduling replaces the job instead of
     * adding a second one.
     */
    private const val WORK = "backup-agendado"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class State(
        val tree: String = "",      // tree URI serializada; vazio = sem folder
        val intervalDays: Int = 0,  // 0 = sem período configurado
        val lastMillis: Long = 0L,
        val lastCount: Int = 0,
        val lastError: String = "",
    )

    fun state(ctx: Context): State {
        val p = prefs(ctx)
        // A stored interval not in BackupRules.INTERVALS reads back as 0, which schedule treats as
        // no period and so cancels the job.
        return State(
            tree = p.getString("tree", "").orEmpty(),
            intervalDays = p.getInt("intervalDays", 0).takeIf { it in BackupRules.INTERVALS } ?: 0,
            lastMillis = p.getLong("lastMillis", 0L),
            lastCount = p.getInt("lastCount", 0),
            lastError = p.getString("lastError", "").orEmpty(),
        )
    }

    // Rótulo legível da árvore pra exibir na UI. Em falha, devolve a própria
    // string da árvore.
    fun folderLabel(tree: String): String = runCatching {
        BackupRules.folderLabel(DocumentsContract.getTreeDocumentId(Uri.parse(tree)))
    }.getOrDefault(tree)

    fun setFolder(ctx: Context, tree: Uri) {
        // WRITE + READ permanentes pra sobreviver reboot e podermos listar/apagar
        // antigos do próprio ralvaza.
        ctx.contentResolver.takePersistableUriPermission(
            tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        // Solta o anterior, senão o SAF acumula grants.
        val prev = state(ctx).tree
        // Comparing strings keeps the grant when the same folder is picked again; otherwise the
        // grant just taken would be released.
        if (prev.isNotEmpty() && prev != tree.toString()) {
            runCatching { ctx.contentResolver.releasePersistableUriPermission(Uri.parse(prev), Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
        }
        // Clears the error so a failure tied to the old folder is not shown for the new one.
        prefs(ctx).edit().putString("tree", tree.toString()).putString("lastError", "").apply()
        schedule(ctx)
    }

    fun setInterval(ctx: Context, days: Int) {
        // The value is not checked here; an out-of-list value is stored but state reports 0, so
        // the schedule call below cancels.
        prefs(ctx).edit().putInt("intervalDays", days).apply()
        schedule(ctx)
    }

    // (Re)agenda o worker periódico com base no estado atual. Se não há folder
    // ou período, cancela. UPDATE substitui versão anterior do mesmo trabalho.
    fun schedule(ctx: Context) {
        val s = state(ctx)
        val wm = WorkManager.getInstance(ctx)
        if (s.tree.isEmpty() || s.intervalDays <= 0) {
            wm.cancelUniqueWork(WORK)
            return
        }
        // The period is whole days, e.g. intervalDays 7 gives at most one run per 7 days, further
        // delayed while battery or storage is low.
        val req = PeriodicWorkRequest.Builder(BackupWorker::class.java, s.intervalDays.toLong(), TimeUnit.DAYS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .setRequiresStorageNotLow(true)
                    .build()
            )
            .build()
        wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, req)
    }

    // Roda o backup agora. Cria um .zip novo por espaço na pasta escolhida e
    // remove os backups antigos desse espaço que BackupRules.toDelete indicar.
    // Espera as writes pendentes primeiro. Atualiza o estado de "último
    // backup" mesmo em falha (pra a UI mostrar o erro).
    suspend fun runNow(ctx: Context): Result<Int> {
        val treeStr = state(ctx).tree
        // Returns before the preference update, so lastError and the last-run values stay as they
        // were.
        if (treeStr.isEmpty()) return Result.failure(IllegalStateException("no folder"))
        NoteWrites.awaitAll()
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val tree = Uri.parse(treeStr)
                val parentDocId = DocumentsContract.getTreeDocumentId(tree)
                // The parent document URI is what createDocument needs as the target directory.
                val parentDoc = DocumentsContract.buildDocumentUriUsingTree(tree, parentDocId)
                // One timestamp for the whole run, so every space's file name carries the same
                // time.
                val now = LocalDateTime.now()
                var written = 0
                for (space in Spaces.all(ctx)) {
                    val src = Spaces.dir(ctx, space.id)
                    // Spaces without a directory are skipped and not counted in the result.
                    if (!src.isDirectory) continue
                    val name = BackupRules.fileName(space.name, space.id, now)
                    // A null result aborts the whole run; zips already written for earlier spaces
                    // stay in the folder.
                    val newDoc = DocumentsContract.createDocument(
                        ctx.contentResolver, parentDoc, "application/zip", name
                    ) ?: error("create failed")
                    // Se zipFolder morrer, remove o doc vazio pra não sujar a pasta.
                    try {
                        // A null stream throws from !!, which the catch below handles like a zip
                        // failure.
                        ctx.contentResolver.openOutputStream(newDoc, "w")!!.use { out -> zipFolder(src, out) }
                    } catch (err: Exception) {
                        runCatching { DocumentsContract.deleteDocument(ctx.contentResolver, newDoc) }
                        throw err
                    }
                    written++
                    // Limpeza: lista filhos do parent, decide via BackupRules.toDelete
                    // quais deletar desse espaço.
                    val children = children(ctx, tree)
                    val toDelete = BackupRules.toDelete(children.map { it.first }, space.id).toSet()
                    for ((childName, childUri) in children) {
                        if (childName !in toDelete) continue
                        // Failed deletions are ignored and do not fail the backup.
                        runCatching { DocumentsContract.deleteDocument(ctx.contentResolver, childUri) }
                    }
                }
                written
            }
        }
        // Both outcomes write through one editor, committed by the single apply at the end.
        prefs(ctx).edit().apply {
            result.onSuccess {
                putLong("lastMillis", System.currentTimeMillis())
                putInt("lastCount", it)
                putString("lastError", "")
            }
            // Falls back to toString when the exception has no message, so the UI always gets some
            // text.
            result.onFailure { putString("lastError", it.message ?: it.toString()) }
        }.apply()
        return result
    }

    // Lista (nome, uri) dos filhos diretos da pasta da árvore, com uma única
    // query via DocumentsContract.buildChildDocumentsUriUsingTree.
    private fun children(ctx: Context, tree: Uri): List<Pair<String, Uri>> {
        val parentDocId = DocumentsContract.getTreeDocumentId(tree)
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentDocId)
        val out = mutableListOf<Pair<String, Uri>>()
        ctx.contentResolver.query(
            childrenUri, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                // Indexes follow the projection order: 0 is the document id, 1 the display name; a
                // null name becomes empty.
                val name = c.getString(1).orEmpty()
                val docId = c.getString(0)
                out.add(name to DocumentsContract.buildDocumentUriUsingTree(tree, docId))
            }
        }
        // A null cursor from query yields an empty list, so nothing is deleted.
        return out
    }
}
