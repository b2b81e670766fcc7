/*
 * Draws one row of a folder listing inside a lazy list, picking the entry by index from the
 * captured items list. Entries that exist only in the cloud get a plain clickable row whose tap
 * goes through FolderEntryTapAction. That row is disabled while baixando holds a value. Local
 * entries get a row where a tap opens the folder, note or file and a long press stores the entry
 * in acoesDe. acoesDe then drives a dropdown whose FolderMenu receives the shared mutable states,
 * so menu actions are reported back through them. entryRow draws the row of a single entry.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope

/**
 * Conteúdo de um item da {@code LazyColumn} da pasta: as capturas (entry, ctx, onOpenFolder, …) são
 * passadas pelo construtor.
 */
internal class FolderItemContent(private val items: List<Entry>, private val onOpenFolder: ((String) -> Unit), private val relDir: String, private val vault: Vault, private val ctx: Context, private val scope: CoroutineScope, private val onOpenNote: ((String, Boolean) -> Unit), private val onOpenFile: ((String) -> Unit), private val baixando: MutableState<Entry?>, private val opBaixar: MutableState<CloudOp?>, private val recarga: MutableIntState, private val perguntaTarifada: MutableState<Entry?>, private val acoesDe: MutableState<Entry?>, private val renomearDe: MutableState<Entry?>, private val moverDe: MutableState<Entry?>, private val nuvemLigada: MutableState<Boolean>, private val liberarDe: MutableState<Entry?>, private val excluirDe: MutableState<Entry?> ) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; otherwise the list lookup throws.
        val entry = items[index]
        val dn = DisplayName.of(entry.name, entry.isDir)
        if (entry.cloud) {
            // Entrada só na nuvem (sem conteúdo local); o toque fica desativado enquanto há um download em andamento.
            ListItem(supportingContent = { FolderSupporting(entry, ctx = ctx) }, headlineContent = { FolderHeadline(dn) }, modifier = Modifier.clickable(enabled = baixando.value == null, onClick = remember(entry, onOpenFolder, relDir, vault, ctx, this.scope, onOpenNote, onOpenFile) {
                // A cloud folder opens like any folder; a cloud file is fetched first. The remember
                // keys rebuild the action when any captured value changes.
                FolderEntryTapAction(entry, onOpenFolder, relDir, ctx, vault, this.scope, baixando, opBaixar, recarga, onOpenNote, onOpenFile, perguntaTarifada)
            }), trailingContent = { FolderTrailing(dn) }, leadingContent = { FolderLeading(entry) })
            HorizontalDivider()
        } else {
            // Folders get no supporting text; for files the non-empty parts are joined, e.g. a
            // date "2 h" and preview "abc" give "2 h · abc", and both empty give "".
            val supporting = if (entry.isDir) "" else listOf(
                relativeDateText(ctx, entry.mtime),
                entry.preview
            )
                .filter { it.isNotEmpty() }
                .joinToString(" · ")
            // Toque simples entra na pasta ou abre o item; toque longo abre o menu de ações.
            Box {
                ListItem(modifier = Modifier.combinedClickable(onLongClick = remember(entry) {
                    {
                        // Writing the entry into the shared acoesDe state is what opens this row's
                        // dropdown below.
                        acoesDe.value = entry
                    }
                }, onClick = remember(entry, onOpenFolder, relDir, onOpenNote, onOpenFile) {
                    {
                        // Every opener takes the path relative to the vault: folders (packages
                        // included) open as folders, notes as notes, and anything else as a file.
                        val rel = join(relDir, entry.name)
                        if (entry.isDir) onOpenFolder(rel) else if (isNote(rel)) onOpenNote(rel, false) else onOpenFile(rel)
                    }
                }, onLongClickLabel = stringResource(R.string.more)), supportingContent = if (supporting.isNotEmpty()) {
                    {
                        FolderSupportingText(supporting)
                    }
                } else {
                    // An empty supporting string passes null, so the ListItem leaves that slot
                    // out.
                    null
                }, headlineContent = { FolderHeadline(DisplayName.of(entry.name, entry.isDir)) }, trailingContent = if (dn.tag.isNotEmpty()) {
                    {
                        FolderTrailingTag(dn)
                    }
                } else {
                    null
                }, leadingContent = { FolderLeading(entry) })
                // The menu is expanded only while acoesDe equals this entry, so at most one row's
                // menu is open; dismissing clears it.
                DropdownMenu(expanded = acoesDe.value == entry, onDismissRequest = remember {
                    { acoesDe.value = null }
                }) {
                    FolderMenu(entry, relDir, ctx,
                        vault,
                        acoesDe,
                        renomearDe,
                        moverDe,
                        recarga,
                        nuvemLigada,
                        liberarDe,
                        excluirDe)
                }
            }
            HorizontalDivider()
        }
    }
}

/** A linha de uma única entrada da pasta, como item da lista. */
@Composable
internal fun LazyItemScope.entryRow(
    e: Entry,
    onOpenFolder: (String) -> Unit,
    relDir: String,
    vault: Vault,
    ctx: Context,
    scope: CoroutineScope,
    onOpenNote: (String, Boolean) -> Unit,
    onOpenFile: (String) -> Unit,
    baixando: MutableState<Entry?>,
    opBaixar: MutableState<CloudOp?>,
    recarga: MutableIntState,
    perguntaTarifada: MutableState<Entry?>,
    acoesDe: MutableState<Entry?>,
    renomearDe: MutableState<Entry?>,
    moverDe: MutableState<Entry?>,
    nuvemLigada: MutableState<Boolean>,
    liberarDe: MutableState<Entry?>,
    excluirDe: MutableState<Entry?>,
) {
    FolderItemContent(
        listOf(e), onOpenFolder, relDir, vault, ctx, scope, onOpenNote, onOpenFile, baixando,
        opBaixar, recarga, perguntaTarifada, acoesDe, renomearDe, moverDe, nuvemLigada, liberarDe,
        excluirDe,
    )(this, 0)
}

/** Linha de apoio de uma entrada só na nuvem: "na nuvem" e o tamanho. */
@Composable
private fun FolderSupporting(e: Entry, ctx: Context) {
    CloudStatusLabel(e, ctx)()
}

/** Linha de apoio de um arquivo local: data e trecho. */
@Composable
private fun FolderSupportingText(text: String) {
    Text(text, maxLines = 2, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A etiqueta de extensão à direita de uma entrada da nuvem, quando há. */
@Composable
private fun FolderTrailing(nome: DisplayName.Parts) {
    if (nome.tag.isNotEmpty()) ExtTag(nome.tag)
}

/** A etiqueta de extensão à direita de uma entrada local. */
@Composable
private fun FolderTrailingTag(nome: DisplayName.Parts) {
    ExtTag(nome.tag)
}
