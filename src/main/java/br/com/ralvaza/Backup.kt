/*
 * Writes every regular file under a space folder into a zip stream and returns how many were
 * written. It skips any directory named .git, but never the root itself.
 */
package br.com.ralvaza

import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Compacta a pasta do space num .zip gravado em [output].
 *
 * Pula o `.git`: o backup é o conteúdo, não o histórico.
 *
 * @param root  pasta do space.
 * @param output para onde o zip é gravado.
 * @return quantos arquivos entraram no zip.
 */
fun zipFolder(root: File, output: OutputStream): Int {
    // Entry names are relative to this canonical base, so root/notes/a.md becomes notes/a.md.
    val base = root.canonicalFile
    var count = 0
    // Closing the zip when this block ends also closes the caller's output stream.
    ZipOutputStream(output.buffered()).use { zip ->
        base.walkTopDown()
            .onEnter { it == base || it.name != ".git" }
            .filter { it.isFile }
            .forEach { file ->
                val entry = ZipEntry(file.relativeTo(base).invariantSeparatorsPath)
                entry.time = file.lastModified()
                zip.putNextEntry(entry)
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
                count++
            }
    }
    return count
}
