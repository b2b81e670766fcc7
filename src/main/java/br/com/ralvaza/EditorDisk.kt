/*
 * Keeps editor text in step with a vault note by tracking base, the last text known to match disk.
 * save writes against base, then merges disk-side changes back through absorb or passes a conflict
 * copy to onConflict on the main thread. refresh drains queued writes, rereads the note and
 * absorbs any difference. When a merge fails, absorb falls back to saveNow.
 */
package br.com.ralvaza

import android.widget.EditText
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EditorDisk(
    private val vault: Vault,
    private val rel: () -> String,
    private val writeKey: () -> String,
    private val meta: () -> String,
    private val field: () -> EditText?,
    private val shown: () -> String?,
    private val setShown: (String) -> Unit,
    private val onConflict: suspend (String) -> Unit,
) {
    val base = AtomicReference<String?>(null)

    suspend fun save(t: String) {
        val r = rel()
        if (r.isEmpty()) return
        val b = base.get()
        val res = vault.writeBase(r, t, b, meta())
        // Base moves to the written text before the outcome is handled, so the next save uses it
        // as its base.
        base.set(t)
        when (res.outcome) {
            "merged" -> NoteSessions.launch { absorb(t, res.text) }
            "conflict" -> withContext(Dispatchers.Main) { onConflict(res.copy) }
        }
    }

    fun saveNow() {
        if (rel().isEmpty()) return
        val t = field()?.text?.toString() ?: shown() ?: return
        NoteWrites.schedule(writeKey(), 0L) { save(t) }
    }

    suspend fun absorb(from: String, disk: String) {
        val f = field()
        if (f != null) {
            if (EditorAbsorb.intoField(f, from, disk, vault::merge3)) base.set(disk) else saveNow()
            return
        }
        val cur = shown() ?: return
        // Unchanged local text means disk can replace it outright, with no merge.
        if (cur == from) {
            setShown(disk)
            base.set(disk)
        } else {
            val m = vault.merge3(from, cur, disk)
            if (m != null) {
                setShown(m)
                base.set(disk)
            } else saveNow()
        }
    }

    suspend fun refresh(onMeta: (String) -> Unit = {}) {
        val r = rel()
        if (r.isEmpty()) return
        val k = writeKey()
        NoteWrites.flush(k)
        NoteWrites.await(k)
        // With no base yet there is nothing to merge against, so the read is skipped.
        val b = base.get() ?: return
        val n = runCatching { vault.read(r) }.getOrNull() ?: return
        if (n.text == b) return
        onMeta(n.meta)
        absorb(b, n.text)
    }
}
