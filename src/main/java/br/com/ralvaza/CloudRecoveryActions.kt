/*
 * Wraps the CloudGateway recovery calls and turns each returned CloudRecoveryState into a
 * RecoveryStep that pairs the state with an error from CloudErrors.of. Both request and askAgain
 * go through recoveryRequest, proceed polls recoveryContinue, and cancel calls recoveryCancel. The
 * class keeps no state between calls, so callers may invoke these in any order.
 */
package br.com.ralvaza

class CloudRecoveryActions(private val api: CloudGateway) {

    suspend fun status(): CloudRecoveryState = api.recoveryStatus()

    /**
     * Starts recovery with the trimmed recovery code.
     */
    suspend fun request(recoveryCode: String): RecoveryStep {
        val state = api.recoveryRequest(recoveryCode.trim())
        return step(state)
    }

    /**
     * Asks again with an empty code. Only offered when the state reports a key.
     */
    suspend fun askAgain(st: CloudRecoveryState): RecoveryStep? {
        // Without a key the gateway is never called, and null tells the caller there is no step to
        // show.
        if (!st.hasKey) return null
        return step(api.recoveryRequest(""))
    }

    /**
     * Fetches the current progress. The waiting codes carry no error, so the choice of
     * wording stays with the caller; any other code is surfaced as an error.
     */
    suspend fun proceed(): RecoveryStep {
        val state = api.recoveryContinue()
        // Any code outside these three, including "ok", goes through CloudErrors.of.
        val waiting = state.code == "recovery_pending"
            || state.code == "recovery_blocked"
            || state.code == "recovery_required"
        return RecoveryStep(state, if (waiting) null else CloudErrors.of(state.code, detail = state.detail))
    }

    suspend fun cancel(): RecoveryStep = step(api.recoveryCancel())

    /**
     * Checks the new phrase, then finishes recovery with it and the new key. On success the
     * returned state has no recovery stage left.
     */
    suspend fun finish(phrase: String, phrase2: String, newKey: String): RecoveryStep {
        // The server's state is never used here: finish builds a local ACTIVE state in stage
        // OPENED and moves it to stage NONE only after recoveryFinish succeeds.
        val blank = CloudRecoveryState("ok", CloudAccountStatus.ACTIVE, RecoveryStage.OPENED)
        val check = PhraseRules.check(phrase, phrase2)
        if (check != PhraseRules.Check.Ok) return RecoveryStep(blank, null, check)
        // The raw inputs go only to the local check; the strength check and recoveryFinish both
        // get the normalized phrase.
        val strength = api.checkPhrase(PhraseRules.normalize(phrase))
        if (!strength.ok) return RecoveryStep(blank, null, PhraseRules.Check.Weak)
        val enabled = api.recoveryFinish(PhraseRules.normalize(phrase), newKey)
        return if (enabled.ok) {
            RecoveryStep(blank.copy(stage = RecoveryStage.NONE), null)
        } else {
            RecoveryStep(blank, CloudErrors.of(enabled.code, detail = enabled.detail))
        }
    }

    /**
     * Unlike proceed, every code goes through CloudErrors.of, including the waiting ones.
     */
    private fun step(s: CloudRecoveryState): RecoveryStep =
        RecoveryStep(s, CloudErrors.of(s.code, detail = s.detail))
}
