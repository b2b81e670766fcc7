package br.com.ralvaza

/**
 * One row of the metadata panel. [value] is the raw display text for scalar
 * rows; [items] holds the list elements in order; [isNew] marks a row that has
 * no key line in the file yet; [removed] marks a row for deletion.
 */
data class PropRow(
    val key: String,
    val kind: PropKind,
    val value: String = "",
    val items: List<String> = emptyList(),
    val isNew: Boolean = false,
    val removed: Boolean = false,
)
