package br.com.ralvaza

/** Aceita os termos no fluxo de ativação. */
internal suspend fun flowAcceptTerms(activation: CloudActivation, state: ActState): ActState =
    activation.acceptTerms(state)
