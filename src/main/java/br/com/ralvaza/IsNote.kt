/*
 * Tells whether a vault path is a Markdown note, by the same extension rule as fileKind.
 */
package br.com.ralvaza

/** O caminho é de uma nota Markdown. */
fun isNote(path: String): Boolean = fileKind(path) == FileKind.Note

@JvmName("isNotePath")
fun String.isNote(): Boolean = isNote(this)
