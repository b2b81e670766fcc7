/*
 * Restores one file from the cloud trash: busy while it runs, the files and the list refreshed
 * after, and a sync asked for when something came back (TrashRules.syncAfterCloudRestore).
 */
package br.com.ralvaza

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Restaura [f] da lixeira da nuvem para o cofre. */
internal fun restoreTrashFile(
    scope: CoroutineScope,
    ocupado: MutableState<Boolean>,
    ctx: Context,
    onFilesChanged: () -> Unit,
    onRestored: () -> Unit,
    vault: Vault,
    f: CloudTrashFile,
    recarga: MutableIntState,
) {
    ocupado.value = true
    scope.launch {
        val r = cloudSafe({ CloudRestore(CloudCode.INTERNAL, emptyList(), emptyList()) }) {
            Cloud.trashRestore(ctx, vault, listOf(f))
        }
        ocupado.value = false
        if (r.restored.isNotEmpty()) {
            Toast.makeText(ctx, ctx.getString(R.string.trash_restored), Toast.LENGTH_SHORT).show()
            onFilesChanged()
        } else {
            // Nothing came back: the code says why, and a plain "ok" with nothing restored is a failure too.
            val text = cloudLineText(ctx, CloudLines.of(if (r.code == CloudCode.OK) CloudCode.INTERNAL else r.code))
            if (text != null) Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()
        }
        if (TrashRules.syncAfterCloudRestore(r)) onRestored()
        recarga.intValue++
    }
}
