/*
 * The "Step n of m · name" line above a cloud wizard or recovery step, from its ActStepPlan.
 */
package br.com.ralvaza

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Cabeçalho de etapa; nada quando a etapa não tem plano. */
@Composable
internal fun CloudStepHeader(plan: ActStepPlan?) {
    if (plan == null) return
    val name = stringResource(
        when (plan.step) {
            ActStep.Start -> R.string.cloud_step_start
            ActStep.Terms -> R.string.cloud_step_terms
            ActStep.Password -> R.string.cloud_step_password
            ActStep.Kit -> R.string.cloud_step_kit
            ActStep.Folder -> R.string.cloud_step_folder
            ActStep.RecoveryKey -> R.string.cloud_step_recovery_key
            ActStep.RecoveryWait -> R.string.cloud_step_wait
            ActStep.NewPassword -> R.string.cloud_step_new_password
            ActStep.NewKit -> R.string.cloud_step_new_kit
        },
    )
    Text(
        stringResource(R.string.cloud_step_of, plan.current + 1, plan.steps.size) + " · " + name,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}
