/*
 * Holds one reminder's key, title, path, due and time strings.
 */
package br.com.ralvaza

data class SnapshotReminder(
    val key: String, val title: String, val path: String,
    val due: String, val time: String,
)
