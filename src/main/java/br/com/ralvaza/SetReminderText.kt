package br.com.ralvaza

import androidx.compose.runtime.MutableState

/** Troca o texto digitado no diálogo do lembrete. */
internal fun setReminderText(texto: MutableState<String>, value: String) {
    texto.value = value
}
