/*
 * Makes sure the card's note file exists, then passes its relative path to the editor callback.
 */
package br.com.ralvaza

/**
 * Cria a nota mínima se ela ainda não existe e abre o editor de Nota.
 *
 * Falhas na gravação são engolidas; o editor só abre quando a gravação não falhou.
 */
suspend fun createNoteFileAndOpen(
    vault: Vault,
    card: TaskCard,
    nome: String,
    onEditNote: (noteRelPath: String) -> Unit,
) {
    runCatching {
        // A null file counts as missing, so the heading is written in that case too.
        if (vault.file(card.notePath)?.exists() != true) {
            vault.write(card.notePath, "# $nome\n\n", "")
        }
    }.onSuccess { onEditNote(card.notePath) }
}
