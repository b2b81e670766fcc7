package br.com.ralvaza

/**
 * Um quadro nativo (foco em tarefas): colunas e cartões. [newer] indica que a
 * nota ja usa um recurso mais novo que esta versao conhece.
 */
data class Board(
    val columns: List<Column>,
    val tasks: List<TaskCard>,
    val newer: Boolean = false,
    /** Marcadores do quadro. */
    val tagDefs: List<BoardTag> = emptyList(),
)
