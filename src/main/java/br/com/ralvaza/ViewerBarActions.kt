/*
 * Chooses toolbar actions from shared state: editing shows the Read toggle, which clears editando;
 * otherwise the Edit toggle shows only when editavel.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

// Ações do viewer de código: alterna Editar/Ler e, no modo de edição com uma nota
// aberta, mostra desfazer/refazer.
internal class ViewerBarActions(
    private val editor: EditorState,
    private val editando: MutableState<Boolean>,
    private val editavel: Boolean,
    private val aberto: MutableState<OpenNote?>,
) {
    @Composable
    fun RowScope.ViewerBar() {
        // Undo/redo need editing on and a non-null open note.
        if (editando.value && aberto.value != null) { UndoRedoActions(editor) }
        if (editando.value) {
            IconAction(R.drawable.tb_eye, stringResource(R.string.read)) { editando.value = false }
        } else if (editavel) {
            // When the note is neither editable nor being edited, no toggle is shown at all.
            IconAction(R.drawable.tb_pencil, stringResource(R.string.edit)) { editando.value = true }
        }
    }
}
