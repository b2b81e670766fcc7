/*
 * Drives the cloud activation flow as a reducer: each method takes an immutable ActState and
 * returns a new copy, and the suspend methods also call CloudGateway. The trial path runs Choose,
 * Terms, Phrase, Recovery and then Done. The code path goes from Code to Proof, Terms or Done,
 * depending on the account state the server reports. The QR path either finishes or falls back to
 * Proof or Choose, and unlock turns Proof into Done. Callers must pass each returned state into
 * the next call, because fields such as started and recoveryKey carry decisions between steps.
 */
package br.com.ralvaza

import java.security.SecureRandom

// Orquestração da ativação (trial / plano / QR) e da tela de proof.
//
//  - erro é lido pelo CÓDIGO devolvido pelo servidor, nunca pelo texto;
//  - a frase é NORMALIZADA antes de ir ao servidor;
//  - a força da frase é decidida pela verificação do servidor;
//  - frase e chave de recuperação saem do estado ao fim; o código exibido é
//    o que o servidor devolve.

class CloudActivation(
    private val api: CloudGateway,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * Always clears busy and sets the error, which may be null. The stage stays the same unless a
     * target is given.
     */
    private fun fail(st: ActState, e: ActError?, stage: ActStage = st.stage) =
        st.copy(busy = false, error = e, stage = stage)

    /**
     * Wipes both phrase fields and the recovery key. Both success paths go through it, so Done
     * never holds these secrets.
     */
    private fun cleared(st: ActState) = st.copy(phrase = "", phrase2 = "", recoveryKey = "")

    fun toggleCheck(st: ActState, index: Int): ActState =
        if (index in st.checks.indices)
            /**
             * Flips only the checkbox at index, so [false, true] with index 0 becomes [true,
             * true]. An index out of range returns the state unchanged.
             */
            st.copy(checks = st.checks.mapIndexed { i, v -> if (i == index) !v else v }, error = null)
        else st

    /** O nome do aparelho é obrigatório nos dois caminhos. */
    fun chooseTrial(st: ActState): ActState =
        if (st.deviceName.isBlank()) st
        else st.copy(stage = ActStage.Terms, error = null)

    /**
     * A blank name returns the same state with no error.
     */
    fun chooseCode(st: ActState): ActState =
        if (st.deviceName.isBlank()) st
        else st.copy(stage = ActStage.Code, error = null)

    /** Aceitar os termos LIGA o trial. */
    suspend fun acceptTerms(st: ActState): ActState {
        // Acts only from Terms, and only when CloudTerms.accepted approves the current checks.
        if (st.stage != ActStage.Terms || !CloudTerms.accepted(st.checks)) return st

        // If the trial was already started, for example after going back or after a NEEDS_INIT
        // activation, startTrial is not called again.
        if (st.started) return st.copy(stage = ActStage.Phrase, error = null)

        val r = api.startTrial(st.deviceName.trim())
        // A trial failure sends the user back to Choose, with the error taken from the server
        // code.
        if (!r.ok) return fail(st, CloudErrors.of(r.code), ActStage.Choose)

        return st.copy(
            stage = ActStage.Phrase,
            started = true,
            trialEndsAt = r.trialEndsAt,
            error = null,
            busy = false,
        )
    }

    /** As digitações zeram o aviso. */
    fun setPhrase(st: ActState, first: String, second: String): ActState =
        st.copy(phrase = first, phrase2 = second, check = null, error = null)

    /** A força da frase normalizada é medida pelo servidor. */
    suspend fun measure(phrase: String): CloudPhraseStrength =
        api.checkPhrase(PhraseRules.normalize(phrase))

    /** Mismatch NÃO depende do servidor. */
    suspend fun submitPhrase(st: ActState): ActState {
        val c = PhraseRules.check(st.phrase, st.phrase2)
        // The local check runs first, and any result other than Ok is stored in check while the
        // stage stays the same.
        if (c != PhraseRules.Check.Ok) return st.copy(check = c)

        // A checagem do servidor fica antes de mostrar a chave.
        val verdict = measure(st.phrase)
        // Any server rejection is shown as Weak, whatever its details.
        if (!verdict.ok) return st.copy(check = PhraseRules.Check.Weak)

        // Não regera se já há uma: isso descartaria a chave prestes a ser GUARDADA.
        val key = st.recoveryKey.ifEmpty { RecoveryKey.generate(random) }
        return st.copy(stage = ActStage.Recovery, check = null, error = null, recoveryKey = key)
    }

    /** "Guardei": agora sim init, e a chave some junto com a frase. */
    suspend fun createAccount(st: ActState): ActState {
        // Without a key from submitPhrase, the call does nothing.
        if (st.stage != ActStage.Recovery || st.recoveryKey.isEmpty()) return st

        // Normalizes the same way as measure, so init receives the phrase that was checked.
        val r = api.init(PhraseRules.normalize(st.phrase), st.recoveryKey, "3")
        if (!r.ok) {
            // CloudErrors.of can give null, and fail then leaves no error set.
            val e = CloudErrors.of(r.code)
            // Frase fraca volta para a tela da frase.
            return if (e?.kind == ErrorKind.WeakPhrase) fail(st, e, ActStage.Phrase)
            else fail(st, e)
        }

        // O código sai do SERVIDOR, nunca de um valor salvo.
        val code = api.accountCode()

        return cleared(st)
            .copy(stage = ActStage.Done, accountCode = code.accountCode, error = null, busy = false)
    }

    /** Ativa com o código do plano; o estado da conta decide o próximo passo. */
    suspend fun activate(st: ActState, code: String, phrase: String): ActState {
        val r = api.activate(code.trim(), phrase, st.deviceName.trim())
        // NEEDS_INIT marks started, so acceptTerms skips startTrial and back from Terms returns
        // null. States not listed here are treated as active.
        if (r.ok) return when (r.state) {
            CloudAccountStatus.ACTIVE -> done(st)
            CloudAccountStatus.NEEDS_PROOF -> st.copy(stage = ActStage.Proof, error = null, busy = false)
            CloudAccountStatus.NEEDS_INIT -> st.copy(
                stage = ActStage.Terms,
                started = true,
                error = null,
                busy = false
            )

            else -> done(st)
        }

        // Even on failure, a second call reads the account state to choose between Proof and Code.
        val e = CloudErrors.of(r.code)
        // Em falha, o estado da conta decide se vai para a prova.
        val st2 = api.accountState()
        return fail(
            st,
            e,
            if (st2.state == CloudAccountStatus.NEEDS_PROOF) ActStage.Proof else ActStage.Code
        )
    }

    /** Pareamento por QR. */
    suspend fun pair(st: ActState, qr: String): ActState {
        val r = api.pairClaim(qr, st.deviceName.trim())
        if (r.ok) return done(st)

        val e = CloudErrors.of(r.code, true)
        // A falha pode ter deixado a conta pedindo prova; confere o estado.
        val st2 = api.accountState()
        // A failed pairing falls back to Choose instead of Code, unless the account now asks for
        // proof.
        return fail(
            st,
            e,
            if (st2.state == CloudAccountStatus.NEEDS_PROOF) ActStage.Proof else ActStage.Choose
        )
    }

    /** Destrava com a frase, ou com o código de recuperação quando informado. */
    suspend fun unlock(st: ActState, phrase: String, recoveryCode: String = ""): ActState {
        // A recovery code that is not empty replaces the phrase, which is then sent as an empty
        // string. Otherwise the normalized phrase is sent with an empty code.
        val r = api.unlock(if (recoveryCode.isEmpty()) PhraseRules.normalize(phrase) else "", recoveryCode)
        return if (r.ok) done(st) else fail(st, CloudErrors.of(r.code), ActStage.Proof)
    }

    /**
     * Fetches the server's account code before clearing the secrets, so Done shows the code and
     * nothing else.
     */
    private suspend fun done(st: ActState): ActState {
        val code = api.accountCode()
        return cleared(st)
            .copy(stage = ActStage.Done, accountCode = code.accountCode, error = null, busy = false)
    }

    /** Retorna null quando não há para onde voltar. */
    fun back(st: ActState): ActState? = when (st.stage) {
        // Null tells the caller to leave the flow.
        ActStage.Choose, ActStage.Done -> null
        // Once the trial has started, going back to Choose is blocked.
        ActStage.Terms ->
            if (st.started) null else st.copy(stage = ActStage.Choose, error = null)

        ActStage.Phrase -> st.copy(stage = ActStage.Terms, check = null, error = null)
        // The recovery key stays in state, so submitting the phrase again reuses it.
        ActStage.Recovery -> st.copy(stage = ActStage.Phrase, error = null)
        ActStage.Code, ActStage.Pairing, ActStage.Proof -> st.copy(
            stage = ActStage.Choose,
            error = null,
            busy = false
        )
    }
}
