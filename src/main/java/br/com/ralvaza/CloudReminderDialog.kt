/*
 * The reminder dialog that startupFlow's cloud check asks for: the person types the passphrase or
 * the recovery key to show they still have it (CloudReminderDialogButton checks it), or leaves it
 * for later. A passphrase changed on another device adds a line saying so.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Diálogo do lembrete da nuvem.
 *
 * @param kind O segredo lembrado.
 * @param trocadaEm Quando a frase foi trocada em outro aparelho (0 = não foi).
 * @param onClose Fecha o diálogo.
 */
@Composable
fun CloudReminderDialog(kind: CloudReminderKind, trocadaEm: Long, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val ocupado = remember { mutableStateOf(false) }
    val texto = remember { mutableStateOf("") }
    val erro = remember { mutableStateOf("") }
    val frase = kind == CloudReminderKind.Phrase
    CloudReminderDialogDispose(texto)
    AlertDialog(
        // Only an answer or "later" closes it.
        onDismissRequest = {},
        title = {
            Text(
                stringResource(
                    when {
                        frase && trocadaEm > 0 -> R.string.cloud_reminder_changed_title
                        frase -> R.string.cloud_reminder_phrase_title
                        else -> R.string.cloud_reminder_recovery_title
                    },
                ),
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(if (frase) R.string.cloud_reminder_phrase_body else R.string.cloud_reminder_recovery_body))
                if (frase && trocadaEm > 0) Text(stringResource(R.string.cloud_reminder_changed_body))
                SecretField(
                    texto.value,
                    stringResource(if (frase) R.string.cloud_phrase else R.string.cloud_recovery_key),
                    !reminderBusy(ocupado),
                ) { setReminderText(texto, it) }
                if (erro.value.isNotEmpty()) Text(erro.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { CloudReminderDialogButton(frase, scope, ctx, kind, onClose, ocupado, texto, erro) },
        dismissButton = {
            TextButton(
                onClick = { scope.launch { reminderDoneAndClose(ctx, kind, onClose) } },
                enabled = !reminderBusy(ocupado),
            ) { Text(stringResource(R.string.cloud_reminder_later)) }
        },
    )
}
