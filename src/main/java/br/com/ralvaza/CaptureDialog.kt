/*
 * The quick capture dialog, shown over any screen when the request "*captura" arrives (menu
 * Capture, the Home chip, the tile, the shortcut and the widget). The typed line goes into today's
 * note through captureLine, as a task line with the due date the engine finds in it (quickTaskLine)
 * when the widget's new-task button asked ("*captura-tarefa"); closing with something typed asks
 * first whether to discard it (EditDialog).
 */
package br.com.ralvaza

import android.widget.Toast
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

/** Diálogo da captura rápida: a linha digitada vai para a nota de hoje. */
@Composable
internal fun CaptureDialog(vault: Vault, task: Boolean = false, onClose: () -> Unit) {
    val ctx = LocalContext.current
    var texto by rememberSaveable { mutableStateOf("") }
    EditDialog(
        dirty = texto.isNotBlank(),
        onClose = onClose,
        discardTitle = R.string.capture_discard_title,
        title = { Text(stringResource(R.string.capture_title)) },
        text = { OutlinedTextField(texto, { texto = it }) },
        confirmButton = {
            TextButton(enabled = texto.isNotBlank(), onClick = {
                val linha = if (task) texto else "- " + texto.trim()
                onClose()
                NoteSessions.launch {
                    runCatching { ExternalEdits.intoToday(vault) { captureLine(vault, if (task) vault.quickTaskLine(linha) else linha) } }
                        .onSuccess { Toast.makeText(ctx, R.string.captured, Toast.LENGTH_SHORT).show() }
                        .onFailure { Toast.makeText(ctx, fileOpError(ctx, it), Toast.LENGTH_LONG).show() }
                }
            }) { Text(stringResource(R.string.save)) }
        },
    )
}
