/*
 * Holds one task's path, line number, title and due string.
 */
package br.com.ralvaza

data class SnapshotTask(
    val path: String, val line: Int,
    val title: String, val due: String,
)
