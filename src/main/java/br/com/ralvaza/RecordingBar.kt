/*
 * While RecordingService records, a bar above every screen shows the recording's state
 * and timer and offers what the notification offers: pause or resume, finish, and discard, which
 * asks first.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun RecordingBar() {
    val s = RecordingService.state.value
    val ctx = LocalContext.current
    var descartar by remember { mutableStateOf(false) }
    if (s.recording) Surface(color = MaterialTheme.colorScheme.errorContainer) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(if (s.paused) R.string.recording_state_paused else R.string.recording_state_on), Modifier.weight(1f))
            Text(recordingElapsed(s))
            IconAction(if (s.paused) R.drawable.tb_player_play else R.drawable.tb_player_pause,
                stringResource(if (s.paused) R.string.recording_resume else R.string.pause)) {
                if (s.paused) RecordingService.resume(ctx) else RecordingService.pause(ctx)
            }
            IconAction(R.drawable.tb_player_stop, stringResource(R.string.stop)) { RecordingService.stop(ctx) }
            IconAction(R.drawable.tb_trash, stringResource(R.string.discard)) { descartar = true }
        }
    }
    if (descartar) EditDialog(
        onDismiss = { descartar = false },
        title = { Text(stringResource(R.string.recording_discard_confirm)) },
        confirm = { TextButton(onClick = { descartar = false; RecordingService.discard(ctx) }) { Text(stringResource(R.string.discard)) } },
    )
}
