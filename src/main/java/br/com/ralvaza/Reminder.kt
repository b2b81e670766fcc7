package br.com.ralvaza

/** Um lembrete com prazo. */
data class Reminder(
    val key: String,
    val title: String,
    val board: String,
    val due: String,
    val time: String = "",
    val path: String = ""
)
