/*
 * Runs the app from its start to check recording into notes, the recording bar, and the audio
 * player with seeking, sharing and transcription into a new note. The deliver helper takes each
 * command the app sent to RecordingService and passes it on by hand. It builds the service on
 * first use and keeps it in service, so the recording state carries across pause, resume and stop.
 * Media and speech shadows are registered before AppDriver starts, so the player and transcriber
 * find them. The @After destroys the hand-built service and then finishes the app.
 */
package br.com.ralvaza

import android.Manifest
import android.app.Service
import android.content.Intent
import android.media.MediaFormat
import android.os.Bundle
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.time.LocalDate

/** Recording into a note, the audio player and transcription, reached from the app's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AudioTest {
    /**
     * A getter, so each test reads its own Robolectric application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val vault get() = File(ctx.filesDir, "vault")

    private lateinit var app: AppDriver
    /**
     * Null until the first deliver builds it. It is then reused for every later command in the
     * test.
     */
    private var service: Service? = null

    @After
    fun finish() {
        // Robolectric never ends a hand-built service, so it is destroyed here.
        service?.onDestroy()
        if (::app.isInitialized) app.finish()
    }

    private fun note(rel: String, text: String) = File(vault, rel).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Taps the last node with the label. For example, after the bar's Discard, the dialog's
     * Discard is the later one (see the discard test).
     */
    private fun press(label: String) = app.tap(label, last = true)

    /** The next command the app sent to RecordingService, handed to the service as the system would. */
    private fun deliver(): Intent {
        // Polls until the app has started a service and returns that intent.
        val i = app.until { shadowOf(ctx).nextStartedService }
        assertEquals(RecordingService::class.java.name, i.component?.className)
        // Builds and creates the service only once per test, so state from earlier commands stays.
        val s = service ?: Robolectric.buildService(RecordingService::class.java, i).create().get().also { service = it }
        // Every command is delivered with startId 1.
        s.onStartCommand(i, 0, 1)
        // Idles so the UI reflects the new service state before the caller asserts.
        app.idle()
        return i
    }

    private fun request(ref: String) {
        app.activity.pedido.value = ref
        app.idle()
    }

    /** Starts the app and records from Home's Record; gives the file the service records to, with what the microphone would have written. */
    private fun recordFromHome(): File {
        // With the microphone already granted, Record starts the service directly with no prompt.
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app = AppDriver()
        assertTrue(app.shows { "Record" in it })
        press("Record")
        deliver()
        // Reads the private arquivo field by reflection. It writes three bytes so the stop leaves
        // a non-empty file.
        return (RecordingService::class.java.getDeclaredField("arquivo").apply { isAccessible = true }.get(service) as File)
            .apply { writeBytes(byteArrayOf(1, 2, 3)) }
    }

    @Test
    fun recordFromHomePausesAndStopsIntoTodaysNoteAndFromTheEditorIntoItsNote() {
        note("Reuniao.md", "# Reuniao\n")
        // Without the microphone the service is not started, so it never owes a foreground start.
        RecordingService.start(ctx, "")
        // Nothing is started while the microphone is missing.
        assertNull(shadowOf(ctx).nextStartedService)
        val m4a = recordFromHome()
        assertTrue(RecordingService.state.value.recording)
        // The service went to the foreground with a notification.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Recordings go in the vault's Recordings folder.
        assertEquals(File(vault, "Recordings"), m4a.parentFile)
        // Each request produces one command, and each one must be delivered before its effect
        // shows.
        request("*pausar"); deliver()
        assertTrue(RecordingService.state.value.paused)
        request("*retomar"); deliver()
        request("*parar"); deliver()
        // Stopping keeps the file.
        assertTrue(!RecordingService.state.value.recording && m4a.isFile)
        val today = File(vault, "${LocalDate.now()}.md")
        // A recording started from Home is embedded in today's note, with a path relative to the
        // vault.
        assertTrue(app.shows { today.readText().contains("![[Recordings/${m4a.name}]]") })
        assertEquals("Recording saved.", ShadowToast.getTextOfLatestToast())

        // The editor's audio tool records for the note it is in.
        press("Reuniao")
        press("Edit")
        press("More tools")
        press("Record audio here")
        // The start command carries the note's vault-relative path in the nota extra.
        assertEquals("Reuniao.md", deliver().getStringExtra("nota"))
        request("*parar"); deliver()
        assertTrue(app.shows { File(vault, "Reuniao.md").readText().contains("![[Recordings/") })
        // A recording tied to a note ends with the toast that names the note.
        app.awaits("Recording saved and added to the note.") { ShadowToast.getTextOfLatestToast() }
    }

    @Test
    fun theRecordingBarShowsStateAndTimerPausesAndDiscardsAfterAsking() {
        note("a.md", "a\n")
        val m4a = recordFromHome()
        // After 65 s of clock time the bar shows minutes:seconds, that is 1:05.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65))
        assertTrue(app.shows { it.containsAll(listOf("Recording", "1:05", "Pause", "Stop", "Discard")) })
        press("Pause"); deliver()
        assertTrue(app.shows { it.containsAll(listOf("Recording paused", "Resume")) })
        app.screenshot(File("target/recording-bar.png"))
        // The first Discard only asks. The confirm below is the last node with that label.
        press("Discard")
        assertTrue(app.shows { "Discard this recording?" in it })
        press("Discard"); deliver()
        // The bar is gone and the audio file was deleted.
        assertTrue(app.shows { "Recording paused" !in it } && !m4a.exists())
    }

    @Test
    fun audioFilePlaysSeeksOpensExternallyAndTranscribesIntoANote() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val memo = File(vault, "memo.m4a").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        note("a.md", "a\n")
        // The device's player, extractor, decoder and speech recognizer, as the shadows take them.
        val fonte = DataSource.toDataSource(memo.absolutePath)
        // A 90 s duration, shown as 1:30, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(fonte, ShadowMediaPlayer.MediaInfo(90_000, 0))
        // 16 kHz mono raw audio, 3200 bytes, for the transcriber to decode.
        ShadowMediaExtractor.addTrack(fonte, MediaFormat.createAudioFormat("audio/raw", 16_000, 1), ByteArray(3200))
        // A pass-through decoder with 4096-byte buffers.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        app = AppDriver()
        assertTrue(app.shows { "memo" in it })
        press("memo")
        assertTrue(app.shows { it.containsAll(listOf("memo", "0:00", "1:30", "Play", "Transcribe")) })
        app.screenshot(File("target/audio.png"))
        press("Play")
        assertTrue(app.shows { "Pause" in it })
        // The seek bar is found by its SetProgress action.
        val slider = app.nodes().first { it.config.contains(SemanticsActions.SetProgress) }
        // Seeking to 0.5 of 90 s is 45 s. The check below also allows 0:46, in case the display
        // has moved one second on.
        slider.config[SemanticsActions.SetProgress].action!!.invoke(0.5f)
        assertTrue(app.shows { "0:45" in it || "0:46" in it })
        press("Pause")
        assertTrue(app.shows { "Play" in it })

        press("Open in another app")
        // Opening externally starts a chooser activity.
        val chooser = app.until { shadowOf(app.activity).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)

        press("Transcribe")
        val rec = Shadow.extract<ShadowSpeechRecognizer>(app.until { ShadowSpeechRecognizer.getLatestSpeechRecognizer() })
        // en-US is installed, so recognition starts straight away.
        rec.triggerSupportResult(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("en-US")).build())
        // Waits until listening has started before feeding results.
        app.until { rec.lastRecognizerIntent }
        // Each segment is trimmed and the segments are joined with spaces: " hello there " and
        // "general" become "hello there general".
        rec.triggerOnSegmentResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" hello there ")) })
        rec.triggerOnSegmentResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("general")) })
        rec.triggerOnEndOfSegmentedSession()
        val transcript = File(vault, "memo.md")
        // The transcript note is created next to the audio under its name and opens in the editor.
        assertTrue(app.shows { "Edit" in it && transcript.isFile }) // the new note opens
        // The note holds a heading with the audio's name, a link to the audio file, then the
        // joined text under its own section.
        app.awaits("# memo\n\n[memo.m4a](memo.m4a)\n\n## Transcrição\n\nhello there general\n") { transcript.readText() }
    }
}
