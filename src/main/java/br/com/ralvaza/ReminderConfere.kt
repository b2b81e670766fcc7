/*
 * Checks what the person typed in the reminder dialog against the secret kept on this device.
 * A right answer, or no copy to check against, is recorded with the service and closes the
 * dialog; a wrong one or a failure stays open with the error text.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Confere o segredo do lembrete ([frase]: a frase; senão a chave de recuperação). */
internal fun reminderConfere(
    frase: Boolean,
    scope: CoroutineScope,
    ocupado: MutableState<Boolean>,
    erro: MutableState<String>,
    texto: MutableState<String>,
    ctx: Context,
    onClose: () -> Unit,
    kind: CloudReminderKind,
) {
    ocupado.value = true
    erro.value = ""
    // The phrase is compared in its normalized form, the same one the account was created with.
    val typed = if (frase) PhraseRules.normalize(texto.value) else texto.value.trim()
    scope.launch {
        val code = cloudSafe({ CloudCode.INTERNAL }) { Cloud.checkSecret(ctx, kind, typed) }
        ocupado.value = false
        when (val check = CloudReminderRules.outcome(code)) {
            SecretCheck.Right, SecretCheck.NoCopy -> {
                runCatching { Cloud.reminderDone(ctx, kind, check == SecretCheck.Right) }
                setReminderText(texto, "")
                onClose()
            }
            SecretCheck.Wrong -> erro.value =
                ctx.getString(if (frase) R.string.cloud_err_wrong_phrase else R.string.cloud_err_wrong_recovery)
            is SecretCheck.Failed -> erro.value = ctx.getString(R.string.cloud_err_generic)
        }
    }
}
