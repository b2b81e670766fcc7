/*
 * Persists widget task completions as a JSON array file and replays them into the unlocked vault.
 * add and remove each rewrite the whole file from a fresh load. apply loads the queue and splits
 * it by space. It then resolves each current-space op against the vault's open tasks and toggles
 * the match. Finally it removes only the ops it finished or discarded.
 */
package br.com.ralvaza

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Fila persistida de conclusões feitas no widget.
 *
 * [apply] entrega ao cofre vivo as operações do espaço dele e guarda as de
 * outros espaços conhecidos até seus cofres destrancarem. Operações cujo
 * espaço não existe mais são descartadas (o dado vivia num cofre
 * apagado).
 *
 * Arquivo em noBackupFilesDir: não entra no backup do Android. Acesso
 * serializado por lock do objeto.
 */
object WidgetQueue {

    private fun file(ctx: Context): File = File(ctx.noBackupFilesDir, "fila_widget.json")

    fun encode(ops: List<WidgetOp>): String {
        val arr = JSONArray()
        ops.forEach {
            arr.put(
                JSONObject()
                    .put("space", it.space)
                    .put("path", it.path)
                    .put("line", it.line)
                    .put("title", it.title),
            )
        }
        return arr.toString()
    }

    /**
     * Any malformed JSON or missing field yields an empty list rather than a partial one, so a
     * corrupt file reads as an empty queue.
     */
    fun decode(json: String): List<WidgetOp> = try {
        val arr = JSONArray(json)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            WidgetOp(o.getString("space"), o.getString("path"), o.getInt("line"), o.getString("title"))
        }
    } catch (_: Throwable) {
        emptyList()
    }

    /**
     * Escolhe a linha a concluir. Prefere a tarefa aberta com esse
     * path+título na mesma linha; sem ela, só conclui quando há UMA tarefa
     * aberta com esse path+título; zero ou várias = o dado mudou ou é
     * ambíguo e o item fica intacto (preservação acima da conveniência).
     */
    internal fun resolve(op: WidgetOp, open: List<NoteTodo>): NoteTodo? {
        val matches = open.filter { it.path == op.path && it.title == op.title }
        // An exact line match wins even among duplicates; otherwise singleOrNull gives null for
        // zero or several matches.
        return matches.firstOrNull { it.line == op.line } ?: matches.singleOrNull()
    }

    /** Separa operações do espaço ativo das de outros espaços conhecidos. */
    fun split(
        ops: List<WidgetOp>,
        current: String,
        known: Collection<String>,
    ): Pair<List<WidgetOp>, List<WidgetOp>> {
        val now = ops.filter { it.space == current }
        // Ops whose space is neither current nor known land in neither list, and apply drops them.
        val later = ops.filter { it.space != current && it.space in known }
        return now to later
    }

    @Synchronized
    private fun load(ctx: Context): List<WidgetOp> =
        runCatching { decode(file(ctx).readText()) }.getOrDefault(emptyList())

    @Synchronized
    fun add(ctx: Context, op: WidgetOp) {
        writeAtomic(file(ctx), encode(load(ctx) + op))
    }

    @Synchronized
    private fun remove(ctx: Context, feitas: List<WidgetOp>) {
        // Subtracting a set removes every equal op, so identical ops queued twice leave together.
        writeAtomic(file(ctx), encode(load(ctx) - feitas.toSet()))
    }

    /**
     * Entrega ao cofre ativo as operações do espaço dele, guarda as dos
     * outros cofres e descarta as de espaços apagados. Remove só o que
     * foi processado — um erro preserva a operação na fila.
     */
    suspend fun apply(ctx: Context, vault: Vault) {
        val ops = load(ctx)
        if (ops.isEmpty()) return
        val current = vault.id
        val known = Spaces.all(ctx).map { it.id }
        val (now, later) = split(ops, current, known)
        // Starts with the ops of vanished spaces, so they are removed from the file without being
        // applied.
        val feitas = (ops - now.toSet() - later.toSet()).toMutableList()
        for (op in now) {
            runCatching {
                val todo = resolve(op, vault.openTasks(2000).tasks)
                // Passes toggleTask one less than the task's line.
                if (todo != null) vault.toggleTask(todo.path, todo.line - 1)
                // This line also runs when resolve found nothing, so an ambiguous op leaves the
                // queue without a toggle. Only an exception skips it and keeps the op queued.
                feitas.add(op)
            }
        }
        remove(ctx, feitas)
    }
}
