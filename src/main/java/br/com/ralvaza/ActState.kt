/*
 * Holds the whole activation wizard state as one immutable value, with changes made by copying.
 * The phrases, recovery key, account code and trial end never reach toString or saved(), so they
 * stay out of logs and out of what survives process death. restore() rebuilds from saved() and
 * sends stages that needed unsaved fields back to an earlier stage. A filled recovery key is saved
 * only as the renewed flag.
 */
package br.com.ralvaza

/**
 * O estado do assistente, em um único lugar.
 *
 * Os segredos (frase, chaves) podem estar no estado por um instante - o usuário as digitou
 * - mas nunca saem daqui: não entram no [saved] (o que o Android guarda para sobreviver à
 * morte do processo) nem aparecem no [toString] (o que vai para um log).
 */
data class ActState(
    val stage: ActStage = ActStage.Choose,
    /** O nome que esta máquina terá na conta. */
    val deviceName: String = "",
    /** As quatro declarações, marcadas ou não pelo usuário. */
    val checks: List<Boolean> = List(4) { false },
    /** Já houve ao menos uma tentativa. */
    val started: Boolean = false,
    val phrase: String = "",
    val phrase2: String = "",
    /** Preenchido ao criar. Nunca é salvo. */
    val recoveryKey: String = "",
    /** Código da conta a que se entra. */
    val accountCode: String = "",
    /** Quando o período grátis termina. 0 = ainda não gravado. */
    val trialEndsAt: Long = 0L,
    val busy: Boolean = false,
    val error: ActError? = null,
    val check: PhraseRules.Check? = null,
    /** Recuperação aprovada e pronta para terminar. */
    val recoveryRenewed: Boolean = false,
) {
    /** `toString` automático despejaria a frase e as chaves num log. Não fazemos. */
    override fun toString(): String = "ActState(stage=$stage, started=$started, busy=$busy, " +
        "error=${error?.kind})"

    /** O mínimo para a tela ressuscitar no mesmo ponto - e nada mais. */
    fun saved(): Map<String, String> = mapOf(
        "stage" to stage.name,
        "device" to deviceName,
        "checks" to checks.joinToString("") { if (it) "1" else "0" },
        "started" to started.toString(),
        "renewed" to (recoveryRenewed || recoveryKey.isNotEmpty()).toString(),
    )

    companion object {
        /**
         * Reconstrói o mínimo. Estágios que dependiam de dados em memória voltam para a
         * escolha (ou, na recuperação, para a frase).
         */
        fun restore(map: Map<String, String>): ActState {
            // A missing or unknown stage name falls back to Choose.
            val stage = ActStage.entries.firstOrNull { it.name == map["stage"] } ?: ActStage.Choose
            // Any character other than '1' reads as false, so "1010" gives true, false, true,
            // false. A string that is not exactly four characters long, or a missing entry, resets
            // all four checks to false.
            val checks = (map["checks"] ?: "").map { it == '1' }.takeIf { it.size == 4 }
                ?: List(4) { false }
            return ActState(
                stage = when (stage) {
                    // A chave nunca sobrevive ao processo: volta-se para a frase.
                    ActStage.Recovery -> ActStage.Phrase
                    // These stages relied on fields that saved() leaves out, so the wizard
                    // restarts from Choose.
                    ActStage.Code, ActStage.Pairing, ActStage.Proof, ActStage.Done ->
                        ActStage.Choose
                    else -> stage
                },
                deviceName = map["device"] ?: "",
                checks = checks,
                started = map["started"] == "true",
                recoveryRenewed = map["renewed"] == "true",
            )
        }
    }
}
