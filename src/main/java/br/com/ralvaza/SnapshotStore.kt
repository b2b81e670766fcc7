/*
 * Loads and saves one Snapshot as retrato.json in the no-backup files directory; both methods lock
 * the same object, so they never interleave.
 */
package br.com.ralvaza

import android.content.Context
import java.io.File

object SnapshotStore {

    private fun file(ctx: Context): File = File(ctx.noBackupFilesDir, "retrato.json")

    /**
     * Any exception from reading or decoding, including a missing file, yields null.
     */
    @Synchronized fun load(ctx: Context): Snapshot? = runCatching {
        Snapshot.decode(file(ctx).readText())
    }.getOrNull()

    @Synchronized fun save(ctx: Context, s: Snapshot) =
        writeAtomic(file(ctx), s.encode())
}
