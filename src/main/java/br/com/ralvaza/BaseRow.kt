package br.com.ralvaza

/** Uma linha de tabela ou cartão. `card` traz os campos do card (Kanban). */
data class BaseRow(
    val path: String, val title: String, val cells: List<String>,
    val card: List<String> = emptyList(), val cover: String = "",
    val group: String = "", val date: String = "", val end: String = "",
)
