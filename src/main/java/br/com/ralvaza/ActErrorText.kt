/*
 * The text of an ActError on the cloud screens; the generic one keeps nothing of the code.
 */
package br.com.ralvaza

import android.content.Context

/** Mensagem de um erro do assistente ou da recuperação. */
internal fun actErrorText(ctx: Context, e: ActError): String = ctx.getString(
    when (e.kind) {
        // Only e.kind is read. With no else branch, this when compiles only because it names every
        // ErrorKind, so a new kind must get its string here first.
        ErrorKind.Network -> R.string.cloud_err_network
        ErrorKind.WrongPhrase -> R.string.cloud_err_wrong_phrase
        ErrorKind.WeakPhrase -> R.string.cloud_err_weak_phrase
        ErrorKind.RateLimited -> R.string.cloud_err_rate_limited
        ErrorKind.InvalidCode -> R.string.cloud_err_invalid_code
        ErrorKind.Subscription -> R.string.cloud_err_subscription
        ErrorKind.TrialUsed -> R.string.cloud_err_trial_used
        // A trial failure from the network has its own message, apart from the plain Network case
        // above.
        ErrorKind.TrialNetwork -> R.string.cloud_err_trial_network
        ErrorKind.TrialPaused -> R.string.cloud_err_trial_paused
        ErrorKind.OldClient -> R.string.cloud_err_old_client
        ErrorKind.WrongRecovery -> R.string.cloud_err_wrong_recovery
        ErrorKind.Vault -> R.string.cloud_err_vault
        ErrorKind.PairExpired -> R.string.cloud_err_pair_expired
        ErrorKind.PairRefused -> R.string.cloud_err_pair_refused
        ErrorKind.PairInvalid -> R.string.cloud_err_pair_invalid
        ErrorKind.PairOpen -> R.string.cloud_err_pair_open
        // Generic maps to one fixed string, so no code or detail carried by the error reaches the
        // text.
        ErrorKind.Generic -> R.string.cloud_err_generic
        // The four recovery kinds each get a message of their own, separate from WrongRecovery.
        ErrorKind.RecoveryLimit -> R.string.cloud_err_recovery_limit
        ErrorKind.RecoveryElsewhere -> R.string.cloud_err_recovery_elsewhere
        ErrorKind.RecoveryNotSet -> R.string.cloud_err_recovery_not_set
        ErrorKind.RecoveryNoKey -> R.string.cloud_err_recovery_no_key
    },
)
