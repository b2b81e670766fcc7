package br.com.ralvaza

/**
 * Um **passo** do caminho de recuperação na nuvem: o estado a amarrar, o erro a
 * mostrar e, opcionalmente, a dica de ortografia da frase.
 */
data class RecoveryStep(
    val state: CloudRecoveryState,
    val error: ActError?,
    val phraseHint: PhraseRules.Check? = null
)
