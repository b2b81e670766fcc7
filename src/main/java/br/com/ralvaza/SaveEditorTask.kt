/*
 * Saves the editor's markdown by handing it to the EditorDisk.
 */
package br.com.ralvaza

/** Grava o conteúdo que o editor entregou. */
internal class SaveEditorTask(
    private val disco: EditorDisk,
) {
    suspend operator fun invoke(markdown: String) {
        disco.save(markdown)
    }
}
