package br.com.ralvaza

/** Title, body and warning flag of a notice. */
internal data class NoticeText(
    val title: String,
    val body: String,
    val warn: Boolean,
)
