/*
 * The app's editing dialog: a title, a body and the confirm button (or, for forms, actions beside
 * the title). Closing it with unsaved changes asks first whether to discard them, and it can't be
 * closed while its work is running. Callers name the same things differently, so the flag of
 * changes comes as dirty, editted, valid or canSave, the body as content or text, the confirm as
 * confirmButton or confirm, the title-row actions as topActions or actions, the close as onDismiss
 * or onClose, and the running state as busy or saving. The discard question may be worded for
 * the dialog (discardTitle).
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.DialogProperties

/** Diálogo de edição: confirma antes de descartar alterações e não fecha enquanto trabalha. */
@Composable
fun EditDialog(
    dirty: Boolean = false,
    onDismiss: () -> Unit = {},
    confirmButton: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    dismissButton: (@Composable () -> Unit)? = null,
    saving: Boolean = false,
    busy: Boolean = false,
    editted: Boolean = false,
    valid: Boolean = false,
    canSave: Boolean = false,
    confirm: (@Composable () -> Unit)? = null,
    topActions: (@Composable () -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    discardTitle: Int = R.string.discard_changes_title,
) {
    val fechar = onClose ?: onDismiss
    val alterado = dirty || editted || valid || canSave
    val ocupado = busy || saving
    // Pergunta "descartar alterações?" antes de fechar com algo digitado.
    var perguntar by remember { mutableStateOf(false) }
    val pedeFechar = {
        if (!ocupado) {
            if (alterado) perguntar = true else fechar()
        }
    }
    val botao = confirm ?: confirmButton
    val acoes = topActions ?: actions
    val corpo = content ?: text
    AlertDialog(
        onDismissRequest = pedeFechar,
        confirmButton = { botao?.invoke() },
        dismissButton = dismissButton ?: {
            TextButton(onClick = pedeFechar, enabled = !ocupado) { Text(stringResource(R.string.cancel)) }
        },
        title = if (title == null && acoes == null) null else {
            {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { title?.invoke() }
                    acoes?.invoke()
                }
            }
        },
        text = corpo,
        properties = DialogProperties(dismissOnBackPress = !ocupado, dismissOnClickOutside = !ocupado),
    )
    if (perguntar) {
        AlertDialog(
            onDismissRequest = { perguntar = false },
            title = { Text(stringResource(discardTitle)) },
            confirmButton = {
                TextButton(onClick = { perguntar = false; fechar() }) { Text(stringResource(R.string.discard)) }
            },
            dismissButton = {
                TextButton(onClick = { perguntar = false }) { Text(stringResource(R.string.keep_editing)) }
            },
        )
    }
}
