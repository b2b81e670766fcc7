/*
 * Names camera captures by timestamp and gives the path of a temp file in the cache's camera
 * folder, after emptying that folder.
 */
package br.com.ralvaza

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Camera: gera o nome do arquivo e o arquivo temporario da captura.
 */
object CameraCapture {

    /** "<AAAA-MM-DD HH-MM-SS>.jpg" - sem barras, pronto para virar nome de arquivo. */
    fun fileName(now: LocalDateTime): String =
        now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")) + ".jpg"

    /** Arquivo temporario da captura, limpando restos de sessoes anteriores. */
    fun tempFile(cacheDir: File, now: LocalDateTime): File {
        val pasta = File(cacheDir, "camera").apply { mkdirs() }
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // deleted.
        pasta.listFiles()?.forEach { it.delete() }
        return File(pasta, fileName(now))
    }
}
