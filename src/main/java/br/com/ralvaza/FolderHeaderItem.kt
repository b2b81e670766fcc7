/*
 * Builds the lazy-list item that draws the home header. It passes the vault and the callbacks
 * through, and routes a tapped entry to the right opener.
 */
package br.com.ralvaza

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The revision handed down is reloadState plus rev (2 and 3 give 5), so bumping either one changes
 * it. A tapped path opens as a folder, as a note when isNote accepts it, and otherwise as a file.
 * Notes always open with false. Capture sets dialogState to "captura".
 */
internal fun FolderHeaderItem(
    rev: Int,
    vault: Vault,
    onToday: () -> Unit,
    onSync: () -> Unit,
    onOpenNote: (String, Boolean) -> Unit,
    onRecord: () -> Unit,
    onSearch: () -> Unit,
    onAllTasks: () -> Unit,
    onOpenFolder: (String) -> Unit,
    onOpenFile: (String) -> Unit,
    onCloud: () -> Unit,
    onSyncNow: (SyncKind) -> Unit,
    reloadState: MutableIntState,
    dialogState: MutableState<String?>,
): @Composable LazyItemScope.() -> Unit = {
    HomeHeader(vault, reloadState.intValue + rev, onToday, { dialogState.value = "captura" }, onSync, { onOpenNote(it, false) }, onRecord, onSearch, onAllTasks, { rel, isFolder -> if (isFolder) onOpenFolder(rel) else if (isNote(rel)) onOpenNote(rel, false) else onOpenFile(rel) }, onCloud, onSyncNow)
}

/** A seção de início da raiz: o cabeçalho da Home, como item da lista. */
@Composable
internal fun LazyItemScope.inicioSection(
    rev: Int,
    vault: Vault,
    onToday: () -> Unit,
    onSync: () -> Unit,
    onOpenNote: (String, Boolean) -> Unit,
    onRecord: () -> Unit,
    onSearch: () -> Unit,
    onAllTasks: () -> Unit,
    onOpenFolder: (String) -> Unit,
    onOpenFile: (String) -> Unit,
    onCloud: () -> Unit,
    onSyncNow: (SyncKind) -> Unit,
    reloadState: MutableIntState,
    dialogState: MutableState<String?>,
) {
    FolderHeaderItem(
        rev, vault, onToday, onSync, onOpenNote, onRecord, onSearch, onAllTasks,
        onOpenFolder, onOpenFile, onCloud, onSyncNow, reloadState, dialogState,
    )(this)
}
