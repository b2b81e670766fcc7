package br.com.ralvaza

/** Cria a conta a partir do estado atual do fluxo de ativação. */
internal suspend fun flowCreateAccountFirst(activation: CloudActivation, state: ActState): ActState =
    activation.createAccount(state)
