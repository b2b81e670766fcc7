package br.com.ralvaza

/**
 * Estado de um cartão durante a sessão: nota de origem, título, id, pergunta,
 * resposta e os intervalos por botão.
 */
data class FlashCard(
    val note: String,
    val title: String,
    val id: String,
    val question: String,
    val answer: String,
    val intervals: List<Int>,
)
