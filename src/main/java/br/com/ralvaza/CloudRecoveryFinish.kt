/*
 * Runs the last recovery step and tells the user only on a clean finish.
 */
package br.com.ralvaza

import android.content.Context
import android.widget.Toast

/**
 * Finishes the cloud recovery and shows a toast when it completed without error.
 *
 * @param actions The Cloud recovery callbacks used to move between recovery steps.
 * @param phrase The new phrase passed to finish.
 * @param phrase2 The phrase typed again, passed to finish.
 * @param newKey The new recovery key passed to finish.
 * @param context Android context used for the toast.
 */
internal suspend fun recoveryFinish(
    actions: CloudRecoveryActions,
    phrase: String,
    phrase2: String,
    newKey: String,
    context: Context
): RecoveryStep {
    val st = actions.finish(phrase, phrase2, newKey)
    // The toast needs all three: no error, no phrase hint, and stage NONE; if any one fails, it is
    // skipped.
    if (st.error == null && st.phraseHint == null && st.state.stage == RecoveryStage.NONE) {
        Toast.makeText(context, context.getString(R.string.cloud_recovery_finished), Toast.LENGTH_LONG).show()
    }
    // The step is returned in every case, so the caller can still show errors or hints.
    return st
}
