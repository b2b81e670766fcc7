/*
 * Builds the actions dropdown for one folder entry: rename, move, a pin toggle, an optional
 * release item and delete. Each click handler is a remembered callback built by a helper that
 * receives the shared MutableState holders, so choosing an item works by handing those holders to
 * the helper. The pin and release items check acoesDe, so their lookups run only while this
 * entry's menu is the open one.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

// Content of the actions dropdown shown for one entry of the folder list.
private class FolderEntryMenuContent(
    private val entry: Entry,
    private val relDir: String,
    private val ctx: Context,
    private val vault: Vault,
    private val acoesDe: MutableState<Entry?>,
    private val renomearDe: MutableState<Entry?>,
    private val moverDe: MutableState<Entry?>,
    private val recarga: MutableIntState,
    private val nuvemLigada: MutableState<Boolean>,
    private val liberarDe: MutableState<Entry?>,
    private val excluirDe: MutableState<Entry?>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        DropdownMenuItem(
            text = renameLabel,
            onClick = remember(entry) { renameEntryAction(entry, acoesDe, renomearDe) },
        )
        DropdownMenuItem(
            text = moveLabel,
            onClick = remember(entry) { moveEntryAction(entry, acoesDe, moverDe) },
        )
        val relPath = join(relDir, entry.name)
        // Pin state is only looked up while this entry's menu is the open one.
        val pinned = acoesDe.value == entry && Pins.list(ctx, vault.id)
            .contains(relPath)
        DropdownMenuItem(
            text = { pinLabel(pinned) },
            onClick = remember(ctx, vault, relPath) { togglePinAction(ctx, vault, relPath, acoesDe, recarga) },
        )
        // File.length returns 0 for a missing path, so canRelease then sees a zero size.
        if (acoesDe.value == entry && CloudOnDemand.canRelease(AppSettingsStore.current, nuvemLigada.value, entry, File(vault.root, relPath).length())) {
            DropdownMenuItem(
                text = releaseLabel,
                onClick = remember(entry) { releaseEntryAction(entry, acoesDe, liberarDe) },
            )
        }
        DropdownMenuItem(
            text = deleteLabel,
            onClick = remember(entry) { deleteEntryAction(entry, acoesDe, excluirDe) },
        )
    }
}

/** O menu de ações de uma entrada, dentro do dropdown da linha. */
@Composable
internal fun ColumnScope.FolderMenu(
    entry: Entry,
    relDir: String,
    ctx: Context,
    vault: Vault,
    acoesDe: MutableState<Entry?>,
    renomearDe: MutableState<Entry?>,
    moverDe: MutableState<Entry?>,
    recarga: MutableIntState,
    nuvemLigada: MutableState<Boolean>,
    liberarDe: MutableState<Entry?>,
    excluirDe: MutableState<Entry?>,
) {
    FolderEntryMenuContent(
        entry, relDir, ctx, vault, acoesDe, renomearDe, moverDe, recarga, nuvemLigada, liberarDe, excluirDe,
    )(this)
}
