package br.com.ralvaza

/**
 * O chip de estado de uma pasta: o tipo e o tom.
 */
data class FolderBadge(
    val kind: FolderBadgeKind,
    val tone: PillTone,
)
