package br.com.ralvaza

import androidx.compose.runtime.MutableState

/**
 * Repeats the current cloud recovery request.
 *
 * @param actions The Cloud recovery callbacks used to move between recovery steps.
 * @param rec The current recovery state; must not be null.
 */
internal suspend fun recoveryAskAgain(
    actions: CloudRecoveryActions,
    rec: MutableState<CloudRecoveryState?>
): RecoveryStep? = actions.askAgain(recoveryStateOf(rec)!!)
