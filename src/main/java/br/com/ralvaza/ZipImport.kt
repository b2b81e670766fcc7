/*
 * Counts what one zip import did: files written, files written under another name because the
 * name was taken, and files left out for being too large.
 */
package br.com.ralvaza

/** Resultado de importar um zip no cofre. */
data class ZipImport(
    val imported: Int,
    val renamed: Int,
    val skipped: Int,
)
