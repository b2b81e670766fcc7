/*
 * Writes text to a .tmp sibling, then renames it over the target.
 */
package br.com.ralvaza

import java.io.File

fun writeAtomic(alvo: File, texto: String) {
    val tmp = File(alvo.path + ".tmp")
    tmp.writeText(texto)
    if (!tmp.renameTo(alvo)) tmp.delete()
}
