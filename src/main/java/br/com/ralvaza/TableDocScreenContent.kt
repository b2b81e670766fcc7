/*
 * Shows one table record in a vertically scrolling column: a field for each table column, then the
 * record's file list. The fields share the editado map, and a field's edit action puts the record
 * and column ids into senha. Opening a file calls grava, clears abertoId, then passes the file on.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Campos do registro e, abaixo, a lista de arquivos do registro. */
@Composable
internal fun TableDocScreenContent(
    doc: TableDoc,
    vault: Vault,
    relBundle: String,
    record: TableRecord,
    editado: SnapshotStateMap<String, String>,
    context: Context,
    abertoId: MutableState<String?>,
    onOpenFile: (String) -> Unit,
    senha: MutableState<Pair<String, String>?>,
    recarga: MutableIntState,
) {
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // One field per doc column, in column order; each edit action is remembered per record and
        // column, so recompositions reuse it.
        doc.columns.forEach { col ->
            val onEdit = remember(record, col) { { senha.value = record.id to col.id } }
            CellField(col, record, editado, onEdit)
        }
        // grava gets editado before abertoId is cleared, so it runs while this record is still the
        // open one.
        RecordFilesList(
            vault = vault, relBundle = relBundle, key = record.id,
            onOpen = { f ->
                grava(editado, vault, relBundle, record, context, recarga)
                abertoId.value = null   // fecha o registro aberto antes de abrir o arquivo
                onOpenFile(f)
            },
        )
    }
}
