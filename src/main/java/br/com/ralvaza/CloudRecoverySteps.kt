/*
 * The recovery path of the cloud screen, for a forgotten passphrase: the recovery key is sent,
 * the request waits out its period (refresh, continue, ask again, cancel), and once opened a new
 * passphrase and a new recovery kit finish it. The view comes from the recovery state the service
 * reports (RecoveryStage → RecoveryView); every call goes through CloudRecoveryActions.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.security.SecureRandom
import kotlinx.coroutines.launch

/** O que mostrar para um estado de recuperação; null quando não há pedido em curso. */
internal fun recoveryViewOf(r: CloudRecoveryState?, nowSecs: Long = System.currentTimeMillis() / 1000): RecoveryView? =
    when (r?.stage) {
        // executeAt in epoch seconds: once it has passed, the request can go on.
        RecoveryStage.PENDING -> if (r.executeAt in 1..nowSecs) RecoveryView.Ready else RecoveryView.Waiting
        RecoveryStage.BLOCKED -> RecoveryView.Blocked
        RecoveryStage.GONE -> RecoveryView.Gone
        RecoveryStage.OPENED -> RecoveryView.Opened
        else -> null
    }

/** As etapas da recuperação da frase. */
@Composable
internal fun CloudRecoverySteps(
    rec: MutableState<CloudRecoveryState?>,
    esqueci: MutableState<Boolean>,
    recovery: CloudRecoveryActions,
    kitCode: MutableState<String>,
    ocupado: MutableState<Boolean>,
    onFinished: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val view = recoveryViewOf(rec.value)
    var erro by remember { mutableStateOf<ActError?>(null) }
    var hint by remember { mutableStateOf<PhraseRules.Check?>(null) }
    var cancelar by remember { mutableStateOf(false) }

    // One recovery call at a time; the step's state replaces the screen's, and its error is shown.
    fun passo(block: suspend () -> RecoveryStep?) {
        if (ocupado.value) return
        ocupado.value = true
        erro = null
        scope.launch {
            val step = cloudSafe({ RecoveryStep(rec.value ?: CloudRecoveryState(CloudCode.INTERNAL, CloudAccountStatus.UNKNOWN), CloudErrors.of(CloudCode.INTERNAL)) }) {
                runRecovery { block() ?: RecoveryStep(rec.value!!, null) }
            }
            ocupado.value = false
            erro = step.error
            hint = step.phraseHint
            // A refused request keeps the state there was; an answer with a stage replaces it.
            if (step.state.ok || step.state.stage != RecoveryStage.NONE) rec.value = step.state
            if (step.state.stage == RecoveryStage.NONE && step.error == null && step.phraseHint == null &&
                view == RecoveryView.Opened
            ) onFinished()
        }
    }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CloudStepHeader(CloudSteps.recovery(esqueci.value, view))
        when (view) {
            null -> {
                Text(stringResource(R.string.cloud_forgot_title), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.cloud_recovery_intro))
                Text(stringResource(R.string.cloud_forgot_intro))
                val key = remember { mutableStateOf("") }
                DisposableEffect(Unit) { ForgotKeyDisposer(key) }
                OutlinedTextField(
                    value = key.value,
                    onValueChange = { key.value = it },
                    label = { Text(stringResource(R.string.cloud_forgot_key_label)) },
                    singleLine = true,
                    enabled = !ocupado.value,
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    onClick = {
                        val k = key.value
                        passo { CloudRecoveryRequest(recovery, k)() }
                    },
                    enabled = !ocupado.value && key.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.cloud_forgot_request)) }
            }

            RecoveryView.Waiting, RecoveryView.Ready, RecoveryView.Blocked, RecoveryView.Gone -> {
                val r = rec.value!!
                Text(
                    stringResource(
                        when (view) {
                            RecoveryView.Waiting -> R.string.cloud_wait_pending_title
                            RecoveryView.Ready -> R.string.cloud_wait_over_title
                            RecoveryView.Blocked -> R.string.cloud_wait_blocked_title
                            else -> R.string.cloud_wait_gone_title
                        },
                    ),
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    when (view) {
                        RecoveryView.Waiting ->
                            if (r.executeAt > 0) stringResource(R.string.cloud_recovery_wait_body, recoveryDateTime(r.executeAt))
                            else stringResource(R.string.cloud_recovery_wait_body_nodate)
                        RecoveryView.Ready -> stringResource(R.string.cloud_recovery_ready)
                        RecoveryView.Blocked ->
                            if (r.blockedAt > 0) stringResource(R.string.cloud_recovery_blocked_body, recoveryDateTime(r.blockedAt))
                            else stringResource(R.string.cloud_recovery_blocked_body_nodate)
                        else -> stringResource(R.string.cloud_recovery_gone)
                    },
                )
                if (view == RecoveryView.Ready) {
                    Button(
                        onClick = { passo { proceedRecovery(recovery) } },
                        enabled = !ocupado.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.cloud_recovery_ack_continue)) }
                }
                OutlinedButton(
                    onClick = { passo { RecoveryStep(CloudRecoveryStatusRequest(recovery)(), null) } },
                    enabled = !ocupado.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.cloud_recovery_refresh)) }
                // Asking again needs the key the service still holds for this request.
                if ((view == RecoveryView.Blocked || view == RecoveryView.Gone) && r.hasKey) {
                    OutlinedButton(
                        onClick = { passo { recoveryAskAgain(recovery, rec) } },
                        enabled = !ocupado.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.cloud_recovery_ask_again)) }
                }
                TextButton(onClick = { cancelar = true }, enabled = !ocupado.value) {
                    Text(stringResource(R.string.cloud_recovery_cancel))
                }
            }

            RecoveryView.Opened -> {
                Text(stringResource(R.string.cloud_phrase_new_title), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.cloud_recovery_opened))
                val phrase = remember { mutableStateOf("") }
                val phrase2 = remember { mutableStateOf("") }
                DisposableEffect(Unit) { RecoveryPhraseDisposer(phrase, phrase2) }
                // The new kit's key is made once and kept until the recovery ends.
                LaunchedEffect(Unit) { if (kitCode.value.isEmpty()) kitCode.value = RecoveryKey.generate(SecureRandom()) }
                SecretField(phrase.value, stringResource(R.string.cloud_phrase_new), !ocupado.value) {
                    phrase.value = it
                    hint = null
                }
                SecretField(phrase2.value, stringResource(R.string.cloud_phrase_again), !ocupado.value) {
                    phrase2.value = it
                    hint = null
                }
                PhraseMeterLine(phrase.value) { recoveryPhraseStrength(ctx, phrase) }
                hint?.let { c -> phraseCheckText(c)?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) } }
                Text(stringResource(R.string.cloud_kit_new_title), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.cloud_kit_intro), style = MaterialTheme.typography.bodySmall)
                if (kitCode.value.isNotEmpty()) CloudKeyBox(kitCode.value, stringResource(R.string.cloud_kit_copy_key))
                Button(
                    onClick = {
                        val p = phrase.value
                        val p2 = phrase2.value
                        val k = kitCode.value
                        passo { recoveryFinish(recovery, p, p2, k, ctx) }
                    },
                    enabled = !ocupado.value && phrase.value.isNotEmpty() && kitCode.value.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.cloud_recovery_finish)) }
            }
        }
        erro?.let { Text(actErrorText(ctx, it), color = MaterialTheme.colorScheme.error) }
        if (ocupado.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    if (cancelar) {
        AlertDialog(
            onDismissRequest = { cancelar = false },
            title = { Text(stringResource(R.string.cloud_recovery_cancel_title)) },
            text = { Text(stringResource(R.string.cloud_recovery_cancel_body)) },
            confirmButton = {
                TextButton(onClick = {
                    cancelar = false
                    passo {
                        CloudCancelRequest(recovery)().also {
                            // A cancelled request ends the path: back to the unlock step.
                            if (it.error == null) {
                                rec.value = null
                                esqueci.value = false
                            }
                        }
                    }
                }) { Text(stringResource(R.string.cloud_recovery_cancel_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { cancelar = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}
