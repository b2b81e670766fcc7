package br.com.ralvaza

/**
 * Resultado computado + visões. O Kanban usa [cardColumns] (campos no card),
 * `groups`/`groupField` (agrupamento) e as datas.
 */
data class BaseResult(
    val views: List<BaseView>, val active: String,
    val columns: List<BaseColumn>, val rows: List<BaseRow>, val truncated: Boolean,
    // Layout + dados extras vindos das visões.
    val layout: String = "", val cardColumns: List<BaseColumn> = emptyList(),
    val groups: List<String> = emptyList(), val groupField: String = "",
    val dateLabel: String = "", val endField: String = "",
)
