package br.com.ralvaza

/** Cria a conta a partir do estado atual do fluxo de ativação. */
internal suspend fun flowCreateAccountSecond(activation: CloudActivation, state: ActState): ActState =
    activation.createAccount(state)
