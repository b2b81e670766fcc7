/*
 * Pairs an attachment's path with its markdown line and an image flag.
 */
package br.com.ralvaza

data class Attachment(
    val path: String,
    /** Linha de markdown que referencia o anexo. */
    val markdown: String,
    val image: Boolean,
)
