/*
 * Opens a board, then the first of its tasks whose title equals the text after '|'.
 */
package br.com.ralvaza

/**
 * Abre o quadro e, quando possível, o card cujo título vem depois de '|'.
 */
internal suspend fun openTask(
    abrir: (Screen) -> Unit,
    quadro: String,
    vault: Vault,
    r: String,
) {
    // Without '|', the whole string is taken as the title.
    val tituloTarefa = r.substringAfter('|')
    val tarefa = runCatching { vault.board(quadro) }.getOrNull()?.tasks
        ?.firstOrNull { it.title == tituloTarefa }
    abrir(Screen.Board(quadro))
    tarefa?.let { abrir(Screen.Task(quadro, it.guid)) }
}
