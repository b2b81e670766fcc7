/*
 * Picks a string from the screen: for Note, editing, else current(relPath), else relPath; for
 * NewNote, editing; Secure and Code give relPath; anything else gives empty.
 */
package br.com.ralvaza

object SyncKeep {
    fun of(screen: Screen, editing: String, current: (String) -> String?): String = when (screen) {
        is Screen.Note -> editing.ifEmpty { current(screen.relPath) ?: screen.relPath }
        is Screen.NewNote -> editing
        is Screen.Secure -> screen.relPath
        is Screen.Code -> screen.relPath
        else -> ""
    }
}
