package br.com.ralvaza

/**
 * Advances the cloud recovery to its next step.
 *
 * @param actions The Cloud recovery callbacks used to move between recovery steps.
 */
internal suspend fun proceedRecovery(actions: CloudRecoveryActions): RecoveryStep = actions.proceed()
