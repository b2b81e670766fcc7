/*
 * Renders one cloud folder row according to whether a local space follows it. A null local shows
 * only a follow button, while a non-null local shows its name with enter and stop buttons. Presses
 * never do the work themselves: they store the cloud or row into the shared seguir and deixar
 * states, or call onSwitch with the local id. While ocupado is true, follow and stop are disabled.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource

/** Conteúdo da linha cloud conforme a pasta está (ou não) seguida. */
@Composable
internal fun CloudFolderItemContent(
    local: Space?,
    row: CloudFolderRow,
    onSwitch: (String) -> Unit,
    ocupado: MutableState<Boolean>,
    seguir: MutableState<CloudSpace?>,
    deixar: MutableState<CloudFolderRow?>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Quando seguida, mostra onde esta nuvem também é seguida.
        if (local != null) {
            Text(stringResource(R.string.cloud_followed_here, local.name))
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Não seguida: SEGUIR; seguida: ENTRAR e DEIXAR.
            if (local == null) {
                // Follow stores row.cloud in seguir, and stays disabled while ocupado.value is
                // true.
                TextButton(
                    onClick = { seguir.value = row.cloud },
                    enabled = !ocupado.value
                ) { Text(stringResource(R.string.cmd_follow)) }
            } else {
                // Enter ignores ocupado, so switching stays possible during a pending operation.
                TextButton(onClick = { onSwitch(local.id) }) {
                    Text(stringResource(R.string.cmd_enter))
                }
            }
            if (local != null) {
                // Stop stores the whole row, not just its cloud, in deixar.
                TextButton(
                    onClick = { deixar.value = row },
                    enabled = !ocupado.value
                ) { Text(stringResource(R.string.cmd_stop_pair)) }
            }
        }
    }
}
