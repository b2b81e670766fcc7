/*
 * Translates a result code into the ActError shown for it, or null when there is nothing to
 * report. The pair flag only splits invalid_code between pairing and license wording, and detail
 * only matters for rate_limited. Several codes share one kind, such as every vault save failure
 * becoming Vault.
 */
package br.com.ralvaza

/**
 * Maps a result code to the error shown to the person; null for success and cancellation.
 * Unmapped codes become the generic error carrying the code.
 */
object CloudErrors {
    fun of(code: String, pair: Boolean = false, detail: String = ""): ActError? = when (code) {
        // Both success and cancellation yield null, so callers show nothing for a cancelled
        // action.
        CloudCode.OK, "cancelled" -> null
        // No transport is reported the same as the network failure matched further down.
        CloudCode.NO_TRANSPORT -> ActError(ErrorKind.Network)
        "trial_network" -> ActError(ErrorKind.TrialNetwork)
        "trial_install" -> ActError(ErrorKind.TrialUsed)
        "trial_paused" -> ActError(ErrorKind.TrialPaused)
        "invalid_code" -> ActError(if (pair) ErrorKind.PairInvalid else ErrorKind.InvalidCode)
        // An unauthorized result reads as an invalid code whatever pair says, unlike invalid_code
        // itself.
        CloudCode.UNAUTHORIZED, "license_wrong_product" -> ActError(ErrorKind.InvalidCode)
        "license_no_subscription", "subscription_inactive", "read_only" -> ActError(ErrorKind.Subscription)
        "wrong_phrase" -> ActError(ErrorKind.WrongPhrase)
        "bad_recovery_code", "wrong_recovery_code" -> ActError(ErrorKind.WrongRecovery)
        "no_recovery_key" -> ActError(ErrorKind.RecoveryNoKey)
        "recovery_elsewhere" -> ActError(ErrorKind.RecoveryElsewhere)
        // A rate limit on recoveries gets its own message.
        "rate_limited" ->
            ActError(if (detail == "recoveries") ErrorKind.RecoveryLimit else ErrorKind.RateLimited)
        "refused" -> ActError(ErrorKind.PairRefused)
        "client_too_old", "newer_version" -> ActError(ErrorKind.OldClient)
        "expired" -> ActError(ErrorKind.PairExpired)
        CloudCode.NETWORK -> ActError(ErrorKind.Network)
        "open_failed" -> ActError(ErrorKind.PairOpen)
        "vault_not_saved", "vault_unavailable", "recovery_not_saved" -> ActError(ErrorKind.Vault)
        CloudCode.VAULT_NOT_CLEARED -> ActError(ErrorKind.Vault)
        "weak_phrase" -> ActError(ErrorKind.WeakPhrase)
        "recovery_not_set" -> ActError(ErrorKind.RecoveryNotSet)
        else -> ActError(ErrorKind.Generic, code)
    }
}
