package br.com.ralvaza

/** Open to-dos result. */
data class OpenTasks(
    /** Total count of matching to-dos. */
    val total: Int,
    /** The to-dos carried for display. */
    val tasks: List<NoteTodo>,
)
