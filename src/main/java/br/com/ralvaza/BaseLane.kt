package br.com.ralvaza

/** Uma raia do quadro kanban: valor da coluna de agrupar e seus cartões. */
data class BaseLane(val value: String, val rows: List<BaseRow>)
