/*
 * The activation wizard of the cloud screen, one view per ActStage: choose (trial, account code;
 * pairing comes from a pairing link), terms, passphrase, recovery kit, account code, pairing wait,
 * proof (unlock) and done with the first-folder offer. Every step runs through CloudActivation on
 * the shared ActState, with busy set while a call is out; the gateway, the service and the
 * trial, subscription and licence decisions stay with CloudActivation and the server.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** As etapas do assistente de ativação. */
@Composable
internal fun CloudActivationSteps(
    st: MutableState<ActState>,
    flow: CloudActivation,
    gateway: AndroidCloudGateway,
    status: CloudServiceStatus?,
    plan: ActStepPlan?,
    offer: FirstFolderOffer?,
    onForgot: () -> Unit,
    onFinish: (FirstFolderOption) -> Unit,
) {
    // The context is kept only for actErrorText at the bottom of the column, which takes a Context
    // rather than a resource id.
    val ctx = LocalContext.current
    // This scope belongs to this composable, so a call started by avanca is cancelled if the
    // wizard leaves composition.
    val scope = rememberCoroutineScope()
    // s is a snapshot read for drawing this pass. Click handlers read st.value again, so they act
    // on the latest state rather than the one that was drawn.
    val s = st.value

    // One call at a time: busy is set before the call and cleared on whatever state comes back.
    fun avanca(block: suspend (ActState) -> ActState) {
        // A second tap while a call is out returns at once; it is dropped, not queued.
        if (st.value.busy) return
        // Clearing error here removes the previous message as soon as a new attempt starts.
        st.value = st.value.copy(busy = true, error = null)
        scope.launch {
            // block receives the state as it is when the coroutine runs, which already has busy
            // set. The first lambda builds the state cloudSafe uses in place of a result: the
            // current state with a generic INTERNAL error, leaving the stage where it was.
            val next = cloudSafe({ st.value.copy(error = ActError(ErrorKind.Generic, CloudCode.INTERNAL)) }) {
                block(st.value)
            }
            // busy is cleared on whatever state came back, so block never has to reset it. Any
            // error that block set is kept and shown below.
            st.value = next.copy(busy = false)
        }
    }

    // The column scrolls, so longer steps still fit, such as Terms with its extra list open.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header is drawn above every stage, Done included, and receives plan even when it is
        // null.
        CloudStepHeader(plan)
        // Each branch draws exactly one stage; the error line and progress bar after the when are
        // shared by all of them.
        when (s.stage) {
            ActStage.Choose -> {
                Text(stringResource(R.string.cloud_start_title), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.cloud_intro))
                OutlinedTextField(
                    value = s.deviceName,
                    onValueChange = { st.value = st.value.copy(deviceName = it) },
                    label = { Text(stringResource(R.string.cloud_device_name)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // During the service's beta the trial is the beta, free until it ends.
                val beta = status?.beta == true
                // chooseTrial runs synchronously and outside avanca, so it neither sets busy nor
                // clears an old error. Like the code button, it stays disabled while the device
                // name is blank or whitespace only.
                Button(
                    onClick = { st.value = flow.chooseTrial(st.value) },
                    enabled = !s.busy && s.deviceName.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(if (beta) R.string.cloud_beta_join else R.string.cloud_trial)) }
                // There are three hint cases: not in beta, beta with an end date, and beta with no
                // date.
                Text(
                    when {
                        !beta -> stringResource(R.string.cloud_trial_hint)
                        // This branch is reached only when beta is true, and beta is true only
                        // when status is non-null. betaEndsAt is in seconds; 0 or less picks the
                        // no-date text.
                        status!!.betaEndsAt > 0 -> stringResource(R.string.cloud_beta_join_hint, shortDate(status.betaEndsAt))
                        else -> stringResource(R.string.cloud_beta_join_hint_nodate)
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // This button has the same enabling rule as the trial button, and likewise goes
                // straight to the flow without avanca.
                OutlinedButton(
                    onClick = { st.value = flow.chooseCode(st.value) },
                    enabled = !s.busy && s.deviceName.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.cloud_have_code)) }
                // Pairing has no button on this step; only a title and a hint are drawn.
                Text(stringResource(R.string.cloud_pair), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.cloud_pair_hint), style = MaterialTheme.typography.bodySmall)
            }

            ActStage.Terms -> {
                Text(stringResource(R.string.cloud_terms_title), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.cloud_terms_sub))
                // The order of this list fixes the check indexes: term 1 is index 0, and so on up
                // to index 3 for term 4.
                val terms = listOf(
                    R.string.cloud_term_1 to R.string.cloud_term_1_detail,
                    R.string.cloud_term_2 to R.string.cloud_term_2_detail,
                    R.string.cloud_term_3 to R.string.cloud_term_3_detail,
                    R.string.cloud_term_4 to R.string.cloud_term_4_detail,
                )
                terms.forEachIndexed { i, (title, detail) ->
                    Row(verticalAlignment = Alignment.Top) {
                        // getOrElse reads false when checks is shorter than the list. For example,
                        // an empty checks list leaves all four boxes unticked.
                        Checkbox(
                            checked = s.checks.getOrElse(i) { false },
                            onCheckedChange = { st.value = flow.toggleCheck(st.value, i) },
                            enabled = !s.busy,
                        )
                        Column(Modifier.padding(top = 12.dp)) {
                            Text(stringResource(title), style = MaterialTheme.typography.titleSmall)
                            Text(stringResource(detail), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // more is remembered only while the Terms branch is composed. Leaving the stage
                // and returning shows the list closed again.
                var more by remember { mutableStateOf(false) }
                TextButton(onClick = { more = !more }) { Text(stringResource(R.string.cloud_terms_link)) }
                if (more) {
                    listOf(
                        R.string.cloud_terms_more_1, R.string.cloud_terms_more_2, R.string.cloud_terms_more_3,
                        R.string.cloud_terms_more_4, R.string.cloud_terms_more_5, R.string.cloud_terms_more_6,
                        R.string.cloud_terms_more_7, R.string.cloud_terms_more_8,
                    ).forEach { Text("• " + stringResource(it), style = MaterialTheme.typography.bodySmall) }
                }
                // Agreeing is possible only when CloudTerms.accepted holds for the current checks.
                // The server call then runs through avanca.
                Button(
                    onClick = { avanca { flowAcceptTerms(flow, it) } },
                    enabled = !s.busy && CloudTerms.accepted(s.checks),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.cloud_terms_agree)) }
            }

            ActStage.Phrase -> {
                Text(stringResource(R.string.cloud_phrase_title), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.cloud_phrase_sub))
                // Each field passes both phrases to setPhrase, taking the other one from st.value,
                // so an edit in one field keeps the latest text of the other.
                SecretField(s.phrase, stringResource(R.string.cloud_phrase), !s.busy) {
                    st.value = flow.setPhrase(st.value, it, st.value.phrase2)
                }
                SecretField(s.phrase2, stringResource(R.string.cloud_phrase_again), !s.busy) {
                    st.value = flow.setPhrase(st.value, st.value.phrase, it)
                }
                // Only the first phrase is measured; the repeat field has no meter.
                PhraseMeterLine(s.phrase) { flow.measure(it) }
                // s.check holds the local verdict on the phrases. Ok maps to no text, so nothing
                // is shown.
                s.check?.let { c -> phraseCheckText(c)?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) } }
                // Next only requires both fields to be non-empty. Length, match and strength are
                // judged by flowSubmitPhrase and reported through s.check.
                Button(
                    onClick = { avanca { flowSubmitPhrase(flow, it) } },
                    enabled = !s.busy && s.phrase.isNotEmpty() && s.phrase2.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.cloud_next)) }
            }

            ActStage.Recovery -> {
                Text(stringResource(R.string.cloud_kit_title), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.cloud_kit_intro))
                Text(stringResource(R.string.cloud_recovery_key), style = MaterialTheme.typography.titleSmall)
                // The recovery key is shown from state with a copy action.
                CloudKeyBox(s.recoveryKey, stringResource(R.string.cloud_kit_copy_key))
                Text(stringResource(R.string.cloud_kit_where), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.cloud_kit_note), style = MaterialTheme.typography.bodySmall)
                // later only controls the warning dialog. Like more in Terms, it resets when this
                // stage leaves composition.
                var later by remember { mutableStateOf(false) }
                Button(
                    onClick = { avanca { flowCreateAccountFirst(flow, it) } },
                    enabled = !s.busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.cloud_create)) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // back may return null, in which case the tap changes nothing. It runs
                    // synchronously, outside avanca.
                    TextButton(onClick = { flow.back(st.value)?.let { st.value = it } }, enabled = !s.busy) {
                        Text(stringResource(R.string.cloud_kit_back))
                    }
                    TextButton(onClick = { later = true }, enabled = !s.busy) { Text(stringResource(R.string.cloud_kit_later)) }
                }
                if (later) {
                    // Going on without keeping the key is allowed, after the warning.
                    AlertDialog(
                        onDismissRequest = { later = false },
                        title = { Text(stringResource(R.string.cloud_kit_later_confirm)) },
                        text = { Text(stringResource(R.string.cloud_kit_later_warning)) },
                        confirmButton = {
                            TextButton(onClick = {
                                later = false
                                avanca { flowCreateAccountSecond(flow, it) }
                            }) { Text(stringResource(R.string.cloud_kit_create_without)) }
                        },
                        dismissButton = {
                            TextButton(onClick = { later = false }) { Text(stringResource(R.string.cloud_kit_back)) }
                        },
                    )
                }
            }

            ActStage.Code -> {
                Text(stringResource(R.string.cloud_join_title), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.cloud_join_body))
                // code and phrase live only in this branch's memory, not in ActState. They are
                // lost when the stage changes.
                var code by remember { mutableStateOf("") }
                var phrase by remember { mutableStateOf("") }
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text(stringResource(R.string.cloud_code_label)) },
                    singleLine = true,
                    enabled = !s.busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(stringResource(R.string.cloud_code_help), style = MaterialTheme.typography.bodySmall)
                SecretField(phrase, stringResource(R.string.cloud_phrase), !s.busy) { phrase = it }
                // The code and the normalized phrase are read at tap time, before launching.
                // Typing while the call is out therefore does not change the request.
                Button(
                    onClick = {
                        // A frase vai normalizada ao servidor.
                        val c = code
                        val p = PhraseRules.normalize(phrase)
                        avanca { CloudActivationRequest(flow, c, p, st)() }
                    },
                    enabled = !s.busy && code.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.cloud_join)) }
            }

            ActStage.Pairing -> {
                Text(stringResource(R.string.cloud_pair_wait), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.cloud_pair_wait_sub))
                // This spinner stands in for the linear bar, which is suppressed for Pairing at
                // the end of the column.
                CircularProgressIndicator()
                // Cancel goes to the gateway directly, not through avanca. It is not disabled by
                // busy, so the wait can be cancelled while a call is out.
                TextButton(onClick = { gateway.cancel() }) { Text(stringResource(R.string.cancel)) }
            }

            ActStage.Proof -> {
                Text(stringResource(R.string.cloud_unlock), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.cloud_unlock_intro_phrase))
                // Unlike the Code step, this phrase is passed as typed, without
                // PhraseRules.normalize.
                var phrase by remember { mutableStateOf("") }
                SecretField(phrase, stringResource(R.string.cloud_phrase), !s.busy) { phrase = it }
                Button(
                    onClick = {
                        val p = phrase
                        avanca { CloudUnlockRequest(flow, p, st)() }
                    },
                    enabled = !s.busy && phrase.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.cloud_unlock)) }
                // Forgetting the phrase is handed to the caller; this step does not change the
                // state itself.
                TextButton(onClick = onForgot, enabled = !s.busy) { Text(stringResource(R.string.cloud_forgot)) }
            }

            ActStage.Done -> {
                Text(stringResource(R.string.cloud_done_title), style = MaterialTheme.typography.titleLarge)
                // The trial note appears only when trialEndsAt is positive.
                if (s.trialEndsAt > 0) Text(stringResource(R.string.cloud_done_trial))
                // The account code block appears only when a code is present. Joining by code can
                // leave it empty.
                if (s.accountCode.isNotEmpty()) {
                    Text(stringResource(R.string.cloud_done_code), style = MaterialTheme.typography.titleSmall)
                    CloudKeyBox(s.accountCode, stringResource(R.string.copy))
                }
                // A null offer means it is still loading. Until it arrives there is no finish
                // button, so onFinish cannot be called.
                if (offer == null) {
                    CircularProgressIndicator()
                } else {
                    Text(stringResource(R.string.cloud_first_title), style = MaterialTheme.typography.titleSmall)
                    // The offer's first option leads; the other one follows as a plain button.
                    offer.options.forEachIndexed { i, o ->
                        val label = stringResource(
                            if (o == FirstFolderOption.SyncThis) R.string.cloud_first_this else R.string.cloud_first_cloud,
                        )
                        // Any option other than SyncThis gets the cloud label. For example, with
                        // options in the order [other, SyncThis], the cloud choice becomes the
                        // filled button.
                        if (i == 0) Button(onClick = { onFinish(o) }, modifier = Modifier.fillMaxWidth()) { Text(label) }
                        else OutlinedButton(onClick = { onFinish(o) }, modifier = Modifier.fillMaxWidth()) { Text(label) }
                    }
                }
            }
        }
        // The error line sits under every stage, so a failed call shows its message without moving
        // away from the step.
        s.error?.let { Text(actErrorText(ctx, it), color = MaterialTheme.colorScheme.error) }
        // Pairing already shows its own spinner, so the bar is drawn only for the other busy
        // stages.
        if (s.busy && s.stage != ActStage.Pairing) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/** Campo de frase, sem eco. */
@Composable
internal fun SecretField(value: String, label: String, enabled: Boolean, onChange: (String) -> Unit) {
    // The password transformation only masks what is drawn. onChange still receives the plain
    // text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * O medidor da frase: o veredito vem do serviço ([measure]), pedido um instante depois da última
 * digitação.
 */
@Composable
internal fun PhraseMeterLine(phrase: String, measure: suspend (String) -> CloudPhraseStrength) {
    // null means not measured yet. This covers the delay, an empty phrase and a failed measure.
    var strength by remember { mutableStateOf<CloudPhraseStrength?>(null) }
    // Keying on phrase cancels the running effect, delay included, on every change. Typing "ab"
    // then "abc" within 400 ms measures only "abc".
    LaunchedEffect(phrase) {
        // Clearing first stops a verdict for the old text from showing next to the new text.
        strength = null
        // An empty phrase never calls the service.
        if (phrase.isEmpty()) return@LaunchedEffect
        delay(400)
        // A failed measure leaves strength null, so the meter is drawn as if the phrase had not
        // been measured.
        strength = cloudSafe({ null }) { measure(phrase) }
    }
    val filled = phrase.isNotEmpty()
    // The meter level depends on both the verdict and whether anything is typed, so a typed but
    // unmeasured phrase can still get a level.
    val meter = PhraseMeters.of(strength, filled)
    // Returning early draws neither the bar nor the text.
    if (meter == PhraseMeter.Empty) return
    // The fill fraction comes from the same two inputs as the level, so bar and text stay in step.
    LinearProgressIndicator(progress = { PhraseMeters.fill(strength, filled) }, modifier = Modifier.fillMaxWidth())
    Text(
        stringResource(
            when (meter) {
                PhraseMeter.Short -> R.string.cloud_phrase_short
                PhraseMeter.Common -> R.string.cloud_phrase_common
                PhraseMeter.Simple -> R.string.cloud_phrase_simple
                PhraseMeter.Weak -> R.string.cloud_phrase_weak
                PhraseMeter.Strong -> R.string.cloud_phrase_strong
                else -> R.string.cloud_phrase_very_strong
            },
        ),
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Texto do aviso local da frase; nada para Ok. */
internal fun phraseCheckText(c: PhraseRules.Check): Int? = when (c) {
    // TooShort reuses the meter's short text, so both lines can show the same words.
    PhraseRules.Check.TooShort -> R.string.cloud_phrase_short
    PhraseRules.Check.Mismatch -> R.string.cloud_phrase_mismatch
    // A Weak local check shows cloud_phrase_not, not the meter's weak text.
    PhraseRules.Check.Weak -> R.string.cloud_phrase_not
    // Ok shows nothing.
    PhraseRules.Check.Ok -> null
}

/**
 * The value is in seconds, so it is multiplied by 1000 for Date. For example, 86400 becomes
 * Date(86400000). It is formatted in the device's default locale and time zone.
 */
private fun shortDate(secs: Long): String = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(secs * 1000))
