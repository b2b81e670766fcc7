/*
 * Holds one editor's Compose-observable state: the attached field, its edit history and any active
 * link, tag or section query. Undo and redo do nothing while no field is attached.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

class EditorState {
    var field: NoteEditText? = null
    var lastText: String? = null
    val history = EditHistory()
    var version by mutableIntStateOf(0)
    var fieldGen by mutableIntStateOf(0)
    var inListItem by mutableStateOf(false)
    var linkQuery by mutableStateOf<String?>(null)
    var tagQuery by mutableStateOf<String?>(null)
    var sectionQuery by mutableStateOf<SectionQuery?>(null)

    /**
     * Reading version lets Compose recompute these flags whenever version changes.
     */
    val canUndo get() = version >= 0 && history.canUndo
    val canRedo get() = version >= 0 && history.canRedo

    fun undo() { field?.let { history.undo(it) } }
    fun redo() { field?.let { history.redo(it) } }
}

/** O estado do editor, um por [key] (a nota aberta): trocar de nota começa um histórico novo. */
@Composable
fun rememberEditorState(key: String): EditorState = remember(key) { EditorState() }
