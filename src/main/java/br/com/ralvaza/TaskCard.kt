package br.com.ralvaza

/**
 * A task card for the Kanban board.
 * [filesKey]: key of the file the task comes from; empty when unset.
 * [priority]: task priority (0 = none).
 * [tags]: ids of the tags on the task.
 * [marker]: status marker (0 = none).
 * [startDate]/[endDate]: dates (empty = unset).
 * [assignees]: people assigned to the task.
 * [percent]: progress of the task.
 * [recurrence]: raw recurrence interval (empty = does not repeat).
 * [deps]: ids of other tasks this one depends on.
 * [note]: linked note (empty = none).
 * [estimate]: estimated effort (0 = unset).
 * [notePath]: path of the linked note (empty = none).
 * [guid]: stable id of the task (empty = none).
 */
data class TaskCard(
    val id: Int,
    val title: String,
    val status: Int,
    val due: String,
    val checklist: List<CheckItem>,
    val filesKey: String = "",
    val priority: Int = 0,
    val tags: List<Int> = emptyList(),
    val marker: Int = 0,
    val startDate: String = "",
    val endDate: String = "",
    val assignees: List<String> = emptyList(),
    val percent: Double = 0.0,
    val recurrence: String = "",
    val deps: List<Int> = emptyList(),
    val note: String = "",
    val estimate: Double = 0.0,
    val notePath: String = "",
    val guid: String = ""
)
