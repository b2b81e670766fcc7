/*
 * Wraps a tap on one folder entry as a plain function object. It holds every piece of state and
 * every callback that handling the tap needs.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FolderEntryTapAction(
    private val e: Entry,
    private val onOpenFolder: (String) -> Unit,
    private val relDir: String,
    private val ctx: Context,
    private val vault: Vault,
    private val scope: CoroutineScope,
    private val baixando: MutableState<Entry?>,
    private val opBaixar: MutableState<CloudOp?>,
    private val recarga: MutableIntState,
    private val onOpenNote: (String, Boolean) -> Unit,
    private val onOpenFile: (String) -> Unit,
    private val perguntaTarifada: MutableState<Entry?>,
) : () -> Unit {
    override fun invoke() {
        // Folders open at relDir joined with the entry's name. Any other entry goes to tocaNuvem,
        // together with all the captured state and the entry itself.
        if (e.isDir) onOpenFolder(join(relDir, e.name))
        else tocaNuvem(ctx, vault, relDir, scope, baixando, opBaixar, recarga, onOpenNote, onOpenFile, perguntaTarifada, e)
    }
}
