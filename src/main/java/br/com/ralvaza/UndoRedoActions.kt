/*
 * The undo and redo buttons of an editor's top bar, each enabled only while its history has a step.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Desfazer e refazer do editor de [state]. */
@Composable
fun UndoRedoActions(state: EditorState) {
    // canUndo and canRedo read state.version, so every edit recomposes the buttons.
    IconAction(R.drawable.tb_arrow_back_up, stringResource(R.string.undo), enabled = state.canUndo) { state.undo() }
    IconAction(R.drawable.tb_arrow_forward_up, stringResource(R.string.redo), enabled = state.canRedo) { state.redo() }
}
