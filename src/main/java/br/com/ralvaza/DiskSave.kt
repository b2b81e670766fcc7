/*
 * The save step an editor hands its text to: it goes to disk through the EditorDisk bridge.
 */
package br.com.ralvaza

/** Gravação do editor pelo [disk]: escreve contra a base e trata fusão e conflito. */
fun diskSave(disk: EditorDisk): suspend (String) -> Unit = { saveEditorNote(disk, it) }
