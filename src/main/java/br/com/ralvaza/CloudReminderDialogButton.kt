/*
 * Shows a text button that runs the reminder check with the dialog's shared busy, error and text
 * states, and those same states decide whether the button can be pressed.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope

/**
 * Confirm button of the cloud reminder dialog; enabled only when not busy and the text is not blank.
 *
 * @param frase Whether the reminder checks a phrase.
 * @param scope Scope used to run the check.
 * @param ctx Android context passed to the check.
 * @param kind The kind of reminder being confirmed.
 * @param onClose The callback invoked when the dialog should close.
 * @param ocupado Busy state of the dialog.
 * @param texto The text typed by the user.
 * @param erro The error message state.
 */
@Composable
internal fun CloudReminderDialogButton(frase: Boolean, scope: CoroutineScope, ctx: Context, kind: CloudReminderKind, onClose: () -> Unit, ocupado: MutableState<Boolean>, texto: MutableState<String>, erro: MutableState<String>) {
    // Enabled is read again from ocupado and texto on each recomposition: when ocupado is true, or
    // the text is "" or only spaces, the button is disabled, and a new value in either state
    // changes that with no other code.
    TextButton(
        onClick = { reminderConfere(frase, scope, ocupado, erro, texto, ctx, onClose, kind) },
        enabled = !reminderBusy(ocupado) && !reminderText(texto).isBlank(),
    ) { Text(stringResource(R.string.cloud_recovery_ack_continue)) }
}
