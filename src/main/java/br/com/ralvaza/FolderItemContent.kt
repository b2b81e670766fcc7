/*
 * Draws one row of a folder listing inside a lazy list, picking the entry by index from the
 * captured items list. Entries that exist only in the cloud get a plain clickable row. That row is
 * disabled while baixando holds a value. Local entries get a row where a tap opens the folder or
 * note and a long press stores the entry in acoesDe. acoesDe then drives a dropdown whose
 * FolderMenu receives the shared mutable states, so menu actions are reported back through them.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope

/**
 * Conteúdo de um item da {@code LazyColumn} da pasta: as capturas (entry, ctx, onOpenFolder, …) são
 * passadas pelo construtor.
 */
internal class FolderItemContent(private val items: List<Entry>, private val onOpenFolder: ((String) -> Unit), private val relDir: String, private val vault: Vault, private val ctx: Context, private val scope: CoroutineScope, private val onOpenNote: ((String, String) -> Unit), private val onOpenFile: ((Entry) -> Unit), private val baixando: MutableState<Any?>, private val opBaixar: MutableState<Any?>, private val recarga: MutableIntState, private val perguntaTarifada: MutableState<Any?>, private val acoesDe: MutableState<Entry?>, private val renomearDe: MutableState<Entry?>, private val moverDe: MutableState<Entry?>, private val nuvemLigada: MutableState<Any?>, private val liberarDe: MutableState<Entry?>, private val excluirDe: MutableState<Entry?> ) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; otherwise the list lookup throws.
        val entry = items[index]
        val dn = DisplayName.of(entry.name, entry.isDir)
        if (entry.cloud) {
            // Entrada só na nuvem (sem conteúdo local); o toque fica desativado enquanto há um download em andamento.
            ListItem(supportingContent = { FolderSupporting(entry, ctx = ctx) }, headlineContent = { FolderHeadline(dn) }, modifier = Modifier.clickable(enabled = baixando.value == null, onClick = remember(entry, onOpenFolder, relDir, vault, ctx, this.scope, onOpenNote, onOpenFile) {
                {
                    // Every cloud entry, folder or not, is passed to onOpenFolder by name; the
                    // remember keys rebuild this lambda when any captured value changes.
                    onOpenFolder(entry.name)
                }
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
                        // Notes are opened with the current relDir plus the entry name; folders
                        // only need the name.
                        if (entry.isDir) onOpenFolder(entry.name) else onOpenNote(relDir, entry.name)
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
