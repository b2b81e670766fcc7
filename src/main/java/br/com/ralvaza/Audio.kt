/*
 * Shows an audio file with a MediaPlayer-backed transport: a seek slider, elapsed and total
 * timecodes, and a play/pause button. It also offers a toolbar action that transcribes the file
 * into a note in the vault and opens that note. The player is created once per file and released
 * when the screen leaves. A polling effect copies the playhead into Compose state while playing,
 * and a separate drag value overrides it while the user scrubs. The mm:ss formatter is shared with
 * the recorder timer.
 */
package br.com.ralvaza

import androidx.compose.material3.ExperimentalMaterial3Api
import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Build
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Audio file viewer: transport (play/pause, seek, timecodes) backed by
 * MediaPlayer. The toolbar can also transcribe the audio into a note or hand
 * the file to an external app.
 */
internal fun isAudio(name: String): Boolean =
    name.substringAfterLast('.', "").lowercase() in
        setOf("m4a", "mp3", "wav", "ogg", "oga", "opus", "aac", "flac")

/**
 * Works in whole seconds, and negative input is clamped to zero. For example, 125000 ms becomes
 * 125 s, which prints as "2:05", and anything under 1000 ms prints as "0:00".
 */
private fun mmss(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(total / 60, total % 60)
}

/** Crude elapsed-time formatting for the recorder timer (mm:ss). */
@Composable
internal fun recordingElapsed(state: RecState): String {
    // Re-read the clock while recording so the timer visibly advances.
    val agora = remember { mutableStateOf(SystemClock.elapsedRealtime()) }
    // The effect restarts only when a different state value is passed in. The first assignment
    // refreshes the clock once even when the loop never runs, so a paused or stopped timer shows a
    // fresh reading instead of the time of first composition.
    LaunchedEffect(state) {
        agora.value = SystemClock.elapsedRealtime()
        while (state.recording && !state.paused) {
            agora.value = SystemClock.elapsedRealtime()
            // Re-reading the clock every 500 ms is enough for a display that only resolves whole
            // seconds.
            delay(500)
        }
    }
    return mmss(state.elapsedMs(agora.value))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AudioScreen(
    file: File,
    relPath: String,
    vault: Vault,
    onBack: () -> Unit,
    onWikiLink: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var transcrevendo by remember { mutableStateOf(false) }
    // Evaluated once and remembered, so the button's visibility does not change while the screen
    // is shown.
    val podeTranscrever = remember { AudioTranscriber.available(context) }

    // Sets the busy flag before launching, which disables the button, and clears it on every
    // outcome. Any result other than Done shows a toast and stops without writing a note.
    val transcrever: () -> Unit = {
        transcrevendo = true
        scope.launch {
            // Below API level 33 the transcriber is never called, and the result is treated as
            // Failed.
            val resultado = if (Build.VERSION.SDK_INT >= 33)
                AudioTranscriber.run(context, file) else TranscribeOutcome.Failed
            transcrevendo = false
            if (resultado !is TranscribeOutcome.Done) {
                Toast.makeText(context, when (resultado) {
                    TranscribeOutcome.Empty ->
                        R.string.transcribe_empty
                    TranscribeOutcome.Downloading -> R.string.transcribe_downloading
                    TranscribeOutcome.NoLanguage -> R.string.transcribe_no_language
                    else -> R.string.transcribe_failed
                }, Toast.LENGTH_LONG).show()
                return@launch
            }
            // A null parent or an unlistable directory yields an empty sibling list. Any exception
            // from choosing the path or writing the note becomes a toast, and on success the new
            // path is handed to onWikiLink, which opens it as a note.
            runCatching {
                val path = TranscriptRules.notePath(
                    relPath, file.parentFile?.list()?.toList().orEmpty())
                // The early return above guarantees resultado is Done here, so its text is
                // available.
                vault.write(path, TranscriptRules.noteBody(file.name, resultado.text), "")
                path
            }.onSuccess(onWikiLink)
                .onFailure { e ->
                    Toast.makeText(context,
                        coreErrorText(context, e.message ?: e.toString()),
                        Toast.LENGTH_LONG).show()
                }
        }
    }
    // Transcription starts only if the permission is granted; a denial does nothing.
    val permissao = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedida -> if (concedida) transcrever() }

    // Keyed on the file, so a new file builds a new player. If setting the source or the
    // synchronous prepare throws, the player is null. A null player hides the transcribe button
    // and shows the cannot-show text.
    val player = remember(file) {
        runCatching {
            MediaPlayer().apply {
                try {
                    setDataSource(file.absolutePath)
                    prepare()
                } catch (e: Throwable) {
                    release()
                    throw e
                }
            }
        }.getOrNull()
    }
    var playing by remember { mutableStateOf(false) }
    var position by remember { mutableIntStateOf(0) }
    var scrubbing by remember { mutableStateOf<Float?>(null) }
    // Clamped to at least 1 so the slider fraction never divides by zero; an unknown (negative)
    // duration also becomes 1.
    val duracao = player?.duration?.coerceAtLeast(1) ?: 1

    // Releases the player when it is replaced or the screen is disposed. On completion the
    // position is pinned to the full duration, which lets the play button rewind on the next
    // press.
    DisposableEffect(player) {
        player?.setOnCompletionListener {
            playing = false
            position = duracao
        }
        onDispose { player?.release() }
    }
    // Poll the playhead while playing; stop as soon as it isn't.
    LaunchedEffect(playing) {
        // Restarts whenever playing changes. When it turns false the loop exits and the last
        // polled position stays on screen.
        while (playing) {
            position = player?.currentPosition ?: 0
            delay(200)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { DisplayTitle(file.name) },
                navigationIcon = { BackAction(onBack) },
                actions = {
                    if (podeTranscrever && player != null) {
                        // Transcribes directly if RECORD_AUDIO is already granted; otherwise it
                        // requests the permission first.
                        TextButton(
                            onClick = {
                                if (ContextCompat.checkSelfPermission(
                                        context, Manifest.permission.RECORD_AUDIO
                                    ) == PackageManager.PERMISSION_GRANTED
                                ) transcrever() else permissao.launch(Manifest.permission.RECORD_AUDIO)
                            },
                            enabled = !transcrevendo,
                        ) { Text(stringResource(
                            if (transcrevendo) R.string.transcribing else R.string.transcribe)) }
                    }
                    TextButton(onClick = { openWith(context, file) }, content = {
                        Text(stringResource(R.string.open_external))
                    })
                }
            )
        }
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Stops the column early, so the player is non-null for all the controls below.
            if (player == null) {
                Text(stringResource(R.string.cannot_show))
                return@Column
            }
            // While dragging, the scrub value wins so polling does not pull the thumb back.
            // Otherwise, for example, a position of 45000 over 90000 gives 0.5.
            val frac = scrubbing ?: (position.toFloat() / duracao)
            // When the drag ends, the fraction is converted to milliseconds (for example 0.25 ×
            // 90000 = 22500) and the player seeks there. Clearing scrubbing then lets the slider
            // follow the polled position again.
            Slider(
                value = frac,
                onValueChange = { scrubbing = it },
                onValueChangeFinished = {
                    val alvo = ((scrubbing ?: 0f) * duracao).toInt()
                    player.seekTo(alvo)
                    position = alvo
                    scrubbing = null
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(mmss(position.toLong()), style = MaterialTheme.typography.bodySmall)
                Text(mmss(duracao.toLong()), style = MaterialTheme.typography.bodySmall)
            }
            // A position at or past the end, as set by the completion listener, rewinds to 0
            // before starting, so play after finishing restarts from the beginning.
            FilledIconButton(onClick = {
                if (playing) {
                    player.pause()
                    playing = false
                } else {
                    if (position >= duracao) {
                        player.seekTo(0)
                        position = 0
                    }
                    player.start()
                    playing = true
                }
            }) {
                // The icon and its content description both swap with the playing flag.
                Icon(
                    painter = painterResource(
                        if (playing) R.drawable.tb_player_pause else R.drawable.tb_player_play
                    ),
                    contentDescription = stringResource(
                        if (playing) R.string.pause else R.string.play),
                )
            }
        }
    }
}
