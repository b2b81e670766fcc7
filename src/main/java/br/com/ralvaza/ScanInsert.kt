/*
 * Builds what a scan inserts into a note. Each page photo gets a timestamp name, and OCR text is
 * normalized and wrapped in a backtick fence longer than any backtick run inside it. Each page's
 * block joins its embed with that fenced text, and the page blocks are then joined in scan order.
 */
package br.com.ralvaza

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.max

/** Fragmentos do fluxo de varredura (fotografar -> OCR -> anexar -> inserir). Puros: testáveis sem Android. */
object ScanInsert {
    /** <data-hora>.jpg, com sufixo -N em cada página de uma varredura multipágina. */
    fun pageName(now: LocalDateTime, page: Int, pages: Int): String {
        val base = DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss").format(now)
        // Only multi-page scans get a suffix, so page 2 of 3 ends in "-2.jpg".
        return (if (pages > 1) "$base-$page" else base) + ".jpg"
    }

    /** Texto reconhecido limpo pronto para anexar, ou vazio quando nada foi reconhecido. */
    fun clean(ocr: String): String = ocr.replace("\r\n", "\n").replace('\r', '\n').trim()

    /** Cerqueta que não colide com crases do próprio OCR. */
    fun fence(text: String): String =
        "`".repeat(max(3, (Regex("`+").findAll(text).maxOfOrNull { it.value.length } ?: 0) + 1))

    /**
     * Bloco a inserir na nota a partir de um arquivo já anexado: o OCR vai em bloco de código
     * com info string `text`. Sem texto reconhecido, só o embed.
     */
    fun block(embed: String, ocr: String): String {
        val text = clean(ocr)
        if (text.isEmpty()) return embed
        // Text with no backticks gets a fence of three, and text holding a run of three gets a
        // fence of four.
        val f = fence(text)
        return "$embed\n\n${f}text\n$text\n$f"
    }

    /** Junta os blocos de todas as páginas, na ordem da varredura. */
    fun join(blocks: List<String>): String = blocks.joinToString("\n\n")
}
