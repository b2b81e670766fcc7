package br.com.ralvaza

import androidx.compose.runtime.MutableState

/** Troca o estado do assistente da tela de nuvem. */
internal fun setActState(st: MutableState<ActState>, next: ActState) {
    st.value = next
}
