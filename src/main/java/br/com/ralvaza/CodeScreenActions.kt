/*
 * The code screen's top-bar actions, drawn by ViewerBarActions: undo/redo and the read/edit toggle.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.CodeScreenActions(
    editor: EditorState,
    editando: MutableState<Boolean>,
    editavel: Boolean,
    aberto: MutableState<OpenNote?>,
) {
    with(ViewerBarActions(editor, editando, editavel, aberto)) { ViewerBar() }
}
