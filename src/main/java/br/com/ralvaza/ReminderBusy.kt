package br.com.ralvaza

import androidx.compose.runtime.MutableState

/** O diálogo do lembrete está esperando a conferência. */
internal fun reminderBusy(ocupado: MutableState<Boolean>): Boolean = ocupado.value
