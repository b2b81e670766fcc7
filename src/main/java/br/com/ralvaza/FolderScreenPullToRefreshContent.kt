/*
 * Builds the scrolling list shown on a folder screen. A class holds every callback and UI state
 * holder, and its BoxScope invoke lays them out in a LazyColumn. In the root folder the list
 * starts with a start section and a collapsible files header. In any folder an error row appears
 * while a message is visible, followed by one row per entry. The list-building lambda is
 * remembered, so it is rebuilt only when one of its keyed inputs changes.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Gathers everything one folder list needs: raiz marks the root folder, lista holds the entries,
 * and the MutableState holders are passed down so the sections and rows can read and set them.
 */
internal class FolderScreenPullToRefreshContent(
    private val raiz: Boolean,
    private val rev: Int,
    private val vault: Vault,
    private val onToday: () -> Unit,
    private val onSync: () -> Unit,
    private val onOpenNote: (String, Boolean) -> Unit,
    private val onRecord: () -> Unit,
    private val onSearch: () -> Unit,
    private val onAllTasks: () -> Unit,
    private val onOpenFolder: (String) -> Unit,
    private val onOpenFile: (String) -> Unit,
    private val onCloud: () -> Unit,
    private val onSyncNow: (SyncKind) -> Unit,
    private val lista: List<Entry>,
    private val arquivosAberta: MutableState<Boolean>,
    private val erroVisivel: String?,
    private val relDir: String,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val nuvemLigada: MutableState<Boolean>,
    private val recarga: MutableIntState,
    private val dialogo: MutableState<String?>,
    private val baixando: MutableState<Entry?>,
    private val opBaixar: MutableState<CloudOp?>,
    private val perguntaTarifada: MutableState<Entry?>,
    private val acoesDe: MutableState<Entry?>,
    private val renomearDe: MutableState<Entry?>,
    private val moverDe: MutableState<Entry?>,
    private val liberarDe: MutableState<Entry?>,
    private val excluirDe: MutableState<Entry?>,
) {
    @Composable
    fun BoxScope.invoke() {
        // Keeps the same builder lambda across recompositions until a listed input changes;
        // recarga, dialogo and the row-action holders are not keys, so a new holder passed for
        // only those does not rebuild it.
        val content: LazyListScope.() -> Unit = remember(
            raiz,
            rev,
            vault,
            onToday,
            onSync,
            onOpenNote,
            onRecord,
            onSearch,
            onAllTasks,
            onOpenFolder,
            onOpenFile,
            onCloud,
            onSyncNow,
            lista,
            arquivosAberta,
            erroVisivel,
            relDir,
            ctx,
            scope,
            nuvemLigada,
        ) {
            {
                // Order is start section, files header, optional error row, then entries; cloud
                // entries get a "nuvem/" key prefix and local ones "local/", so a cloud and a local
                // entry both named a.md become "nuvem/a.md" and "local/a.md" and keep unique keys.
                if (raiz) {
                    item(key = "inicio") {
                        inicioSection(
                            rev,
                            vault,
                            onToday,
                            onSync,
                            onOpenNote,
                            onRecord,
                            onSearch,
                            onAllTasks,
                            onOpenFolder,
                            onOpenFile,
                            onCloud,
                            onSyncNow,
                            recarga,
                            dialogo,
                        )
                    }
                    // The header receives the arquivosAberta holder itself, so toggling it there
                    // changes the flag that decides below whether root entries are listed.
                    item(key = "secao-arquivos") {
                        arquivosSection(lista, arquivosAberta)
                    }
                }
                // The error row exists only while erroVisivel is non-null and always sits just
                // above the entries.
                erroVisivel?.let { msg ->
                    item(key = "erro") { erroSection(msg) }
                }
                // na raiz, com a seção de arquivos recolhida, nenhuma entrada é listada
                items(
                    if (raiz && !arquivosAberta.value) emptyList() else lista,
                    key = { if (it.cloud) "nuvem/${it.name}" else "local/${it.name}" },
                ) { e ->
                    entryRow(
                        e,
                        onOpenFolder,
                        relDir,
                        vault,
                        ctx,
                        scope,
                        onOpenNote,
                        onOpenFile,
                        baixando,
                        opBaixar,
                        recarga,
                        perguntaTarifada,
                        acoesDe,
                        renomearDe,
                        moverDe,
                        nuvemLigada,
                        liberarDe,
                        excluirDe,
                    )
                }
            }
        }
        // The 88dp bottom padding lets the last row scroll that far above the list's bottom edge.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 88.dp),
            content = content,
        )
    }
}
