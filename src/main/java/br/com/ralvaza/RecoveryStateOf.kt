package br.com.ralvaza

import androidx.compose.runtime.MutableState

/** O estado de recuperação guardado na tela, se houver. */
internal fun recoveryStateOf(rec: MutableState<CloudRecoveryState?>): CloudRecoveryState? = rec.value
