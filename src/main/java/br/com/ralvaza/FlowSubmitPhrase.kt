package br.com.ralvaza

/** Envia a frase do estado atual do fluxo de ativação. */
internal suspend fun flowSubmitPhrase(activation: CloudActivation, state: ActState): ActState =
    activation.submitPhrase(state)
