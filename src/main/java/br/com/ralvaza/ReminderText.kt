package br.com.ralvaza

import androidx.compose.runtime.MutableState

/** O texto digitado no diálogo do lembrete. */
internal fun reminderText(texto: MutableState<String>): String = texto.value
