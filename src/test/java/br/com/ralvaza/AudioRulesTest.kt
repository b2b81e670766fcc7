/*
 * Drives the app through AppDriver to check the rules and error paths around recording and
 * transcription. It covers the microphone permission prompt, discard, the Settings switch, pending
 * recordings after a note is renamed or deleted, each transcription outcome, and the pure helpers
 * AudioFolder, RecState and TranscriptRules. A request is sent by setting the activity's pedido
 * value and idling. Each command the app starts is taken from the shadow context and handed to a
 * RecordingService built by hand, as the system would do. All tests share the vault under
 * filesDir.
 */
package br.com.ralvaza

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.speech.RecognitionSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime

/** The rules and error paths under recording and transcription. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AudioRulesTest {
    /**
     * A getter, so each access reads the application of the test that is running now.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * The notes folder the app works in. It is not created here; note() and the tests make its
     * parents when they write into it.
     */
    private val vault get() = File(ctx.filesDir, "vault")
    /**
     * Today's daily note, named by the ISO date. Recordings whose target note is gone are embedded
     * here (see the pendingRecordings test).
     */
    private val today get() = File(vault, "${LocalDate.now()}.md")

    private lateinit var app: AppDriver

    @After
    fun finish() { if (::app.isInitialized) app.finish() }

    /**
     * Writes the text and creates any missing parent folders. Returns the File so callers can
     * check it later.
     */
    private fun note(rel: String, text: String) = File(vault, rel).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Hands the app a request reference through the activity's pedido value. It then idles, so the
     * app has acted on the request before the next assertion.
     */
    private fun request(ref: String) {
        app.activity.pedido.value = ref
        app.idle()
    }

    @Test
    fun recordingAsksForTheMicrophoneIsRefusedWhenOffAndDiscardLeavesNothing() {
        note("a.md", "a\n")
        // Idles once after start, so the request below reaches a settled Home.
        app = AppDriver().apply { idle() }
        // No microphone yet: the permission is asked, and the grant starts the recording.
        request("*gravar")
        // Polls until the activity has asked for a permission.
        val asked = app.until { shadowOf(app.activity).lastRequestedPermission }
        // Nothing may be started before the grant arrives.
        assertNull(shadowOf(ctx).nextStartedService)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // The shadow grant is set before the result callback, so any permission check made while
        // the result is handled sees it granted.
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        app.idle()
        // The start command appears only once the grant has been handled.
        val start = app.until { shadowOf(ctx).nextStartedService }
        // Robolectric does not run started services, so the service is built with that intent and
        // its commands are delivered by hand. Here the startId is 1 and the discard below uses 2.
        val service = Robolectric.buildService(RecordingService::class.java, start).create().get()
        service.onStartCommand(start, 0, 1)
        // Reads the private arquivo field by reflection to get the file the service records to.
        val m4a = RecordingService::class.java.getDeclaredField("arquivo").apply { isAccessible = true }.get(service) as File
        // Writes one byte so there is a real file on disk for the discard to remove.
        m4a.writeBytes(byteArrayOf(1))
        request("*descartar")
        service.onStartCommand(app.until { shadowOf(ctx).nextStartedService }, 0, 2)
        app.idle()
        // After the discard, recording is off, the audio file is deleted and no daily note was
        // created for it.
        assertFalse(RecordingService.state.value.recording || m4a.exists() || today.exists())
        // Nothing is left queued for the vault space.
        assertTrue(PendingRecordings.take(ctx, "vault").isEmpty())
        // Commands without a recording send nothing.
        request("*parar")
        // A stop request with no recording running must not start the service.
        assertNull(shadowOf(ctx).nextStartedService)
        // With the feature off in Settings, the request is refused and Home drops its chip.
        AppSettingsStore.save(ctx, AppSettingsStore.current.withFeature(Feature.Audio, false))
        request("*gravar")
        app.awaits("This feature is turned off in Settings.") { ShadowToast.getTextOfLatestToast() }
        assertNull(shadowOf(ctx).nextStartedService)
        // Home keeps Quick note but drops the Record chip.
        assertTrue(app.shows { "Quick note" in it && "Record" !in it })
        // The hand-built service is destroyed here, since nothing else ends it.
        service.onDestroy()
    }

    @Test
    fun pendingRecordingsFollowRenamesFallBackToTodayAndStayInTheirSpace() {
        note("Nova.md", "# Nova\n")
        // Queues two recordings for the vault space and one for another space. The other space's
        // entry has an empty target note.
        PendingRecordings.add(ctx, "vault", "Recordings/a.m4a", "Velha.md")
        PendingRecordings.add(ctx, "outro", "Recordings/x.m4a", "")
        PendingRecordings.add(ctx, "vault", "Recordings/b.m4a", "Apagada.md")
        // Records the rename and the deletion before the app starts, so the pending recordings are
        // resolved against them at start-up.
        NoteSessions.renamed("Velha.md", "Nova.md")
        NoteSessions.deleted("Apagada.md")
        app = AppDriver()
        // The toast comes once the pending recordings are in their notes.
        app.awaits("Recording saved and added to the note.") { ShadowToast.getTextOfLatestToast() }
        // a.m4a follows Velha.md to Nova.md. Its embed is appended as its own line after the
        // existing text.
        assertEquals("# Nova\n![[Recordings/a.m4a]]\n", File(vault, "Nova.md").readText())
        // b.m4a lost its note, so it falls back to today's note.
        assertTrue(today.readText().contains("![[Recordings/b.m4a]]"))
        // The deleted note is not recreated to take the recording.
        assertFalse(File(vault, "Apagada.md").exists())
        // The other space's entry stays queued exactly as added, so start-up only processes the
        // vault's own space.
        assertEquals(listOf(PendingRecording("Recordings/x.m4a", "")), PendingRecordings.take(ctx, "outro"))
    }

    @Test
    fun transcriptionReportsEachOutcomeWithoutWritingANote() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Eight bytes are enough for a file to exist. Only memo gets media info below, so broken
        // is a file the player cannot open.
        val memo = File(vault, "memo.m4a").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(8)) }
        File(vault, "broken.m4a").writeBytes(ByteArray(8))
        // The shadows match by a data source built from the file's absolute path.
        val fonte = DataSource.toDataSource(memo.absolutePath)
        // MediaInfo takes the duration in ms and then a preparation delay, so this is a 5 s file
        // ready at once.
        ShadowMediaPlayer.addMediaInfo(fonte, ShadowMediaPlayer.MediaInfo(5_000, 0))
        // Raw audio at 8000 Hz with 2 channels and 800 bytes of samples, so the stereo-to-mono
        // path runs.
        ShadowMediaExtractor.addTrack(fonte, MediaFormat.createAudioFormat("audio/raw", 8_000, 2), ByteArray(800))
        // A decoder with 1024-byte buffers that copies each input buffer to its output unchanged.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(1024, 1024) { i, o -> o.put(i) })
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        app = AppDriver()
        // A file the player cannot take shows so, with nothing to transcribe.
        assertTrue(app.shows { "broken" in it })
        app.tap("broken")
        // The error shows in place of the player, and there is no Transcribe action.
        assertTrue(app.shows { "This file can't be shown." in it && "Transcribe" !in it })
        app.back()
        app.tap("memo")
        assertTrue(app.shows { "Transcribe" in it })
        // Taps Transcribe and waits for a recognizer different from the one before, so each
        // attempt is checked on its own recognizer. It then feeds the support result, runs heard
        // for the later events, and checks that the button is back with the expected toast.
        fun transcribe(support: RecognitionSupport, toast: String, heard: (ShadowSpeechRecognizer) -> Unit = {}): ShadowSpeechRecognizer {
            val before = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            app.tap("Transcribe")
            // The identity check skips the recognizer left over from an earlier attempt.
            val rec = Shadow.extract<ShadowSpeechRecognizer>(app.until { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.takeIf { it !== before } })
            rec.triggerSupportResult(support)
            heard(rec)
            assertTrue(app.shows { "Transcribe" in it && ShadowToast.getTextOfLatestToast() == toast })
            return rec
        }
        // en-GB is only supported, not installed, so the app asks for a model download instead of
        // transcribing.
        val downloading = transcribe(RecognitionSupport.Builder().setSupportedOnDeviceLanguages(listOf("en-GB")).build(),
            "Downloading the speech model. Try again in a moment.")
        // The download intent names the language chosen from the support list.
        assertEquals("en-GB", downloading.latestModelDownloadIntent?.getStringExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE))
        // Only pt-BR is installed, and the app reports no usable language.
        transcribe(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("pt-BR")).build(),
            "Speech recognition is not available for this language")
        // With en installed, recognition starts. Waiting for lastRecognizerIntent makes sure
        // listening began before the session ends with no segments.
        transcribe(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("en")).build(), "No speech was recognized") {
            app.until { it.lastRecognizerIntent }
            it.triggerOnEndOfSegmentedSession()
        }
        // A client error ends the attempt with the generic failure toast.
        transcribe(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("en")).build(), "Transcription failed") {
            app.until { it.lastRecognizerIntent }
            it.triggerOnError(android.speech.SpeechRecognizer.ERROR_CLIENT)
        }
        // No attempt wrote a note: the vault still holds only the two audio files. Entries
        // starting with a dot are left out of the comparison.
        assertEquals(listOf("broken.m4a", "memo.m4a"), vault.list()!!.filter { !it.startsWith(".") }.sorted())
    }

    @Test
    fun foldersNamesClockAndTranscriptRules() {
        // A fresh folder in the cache, apart from the vault.
        val root = File(ctx.cacheDir, "r").apply { mkdirs() }
        // With no folder present, "nl" resolves to the English name and "pt" to its own.
        assertEquals("Recordings", AudioFolder.resolve(root, "nl"))
        assertEquals("Gravações", AudioFolder.resolve(root, "pt"))
        File(root, "Gravações").mkdirs()
        assertEquals("Gravações", AudioFolder.resolve(root, "en")) // an existing folder is kept across languages
        // The time is written as yyyy-MM-dd HH-mm-ss with zero padding: 5 March 2024, 07:08:09
        // gives "2024-03-05 07-08-09.m4a".
        assertEquals("2024-03-05 07-08-09.m4a", AudioFolder.fileName(LocalDateTime.of(2024, 3, 5, 7, 8, 9)))

        // While paused, only acumulado counts: 3000, whatever now and desde are.
        assertEquals(3_000, RecState(recording = true, paused = true, desde = 100, acumulado = 3_000).elapsedMs(9_999))
        // While recording, it adds the time since desde: 3000 + (1500 − 1000) = 3500.
        assertEquals(3_500, RecState(recording = true, desde = 1_000, acumulado = 3_000).elapsedMs(1_500))
        // The default state is not recording and reports 0.
        assertEquals(0, RecState().elapsedMs(5_000))

        // "a.md" and "A (3).md" are taken when compared without case, so numbering goes past the
        // highest one, to (4). The path keeps the audio's folder. The .m4a entry does not count.
        assertEquals("rec/a (4).md", TranscriptRules.notePath("rec/a.m4a", listOf("a.md", "A (3).md", "a.m4a")))
        // "a (2).md.bak" does not end in .md as a note name, so the plain "a.md" is free.
        assertEquals("a.md", TranscriptRules.notePath("a.m4a", listOf("a (2).md.bak")))
        // "A.md" blocks "a.md" without regard to case, so the first numbered name is used.
        assertEquals("a (2).md", TranscriptRules.notePath("a.m4a", listOf("A.md")))
        // Stereo to mono averages signed little-endian samples; a trailing partial frame drops.
        val stereo = byteArrayOf(16, 0, 48, 0, 0xF0.toByte(), 0xFF.toByte(), 0xF0.toByte(), 0xFF.toByte(), 9)
        // Frame 1 is left 16 and right 48, averaging 32, written as 32, 0. Frame 2 is 0xFFF0 (−16)
        // on both sides and stays −16. The ninth byte is not a whole frame and is dropped.
        assertEquals(listOf<Byte>(32, 0, 0xF0.toByte(), 0xFF.toByte()), TranscriptRules.toMono(stereo, stereo.size, 2).toList())
        // The second list is the installed languages and the third the downloadable ones. "pt"
        // matches the installed pt-BR by language, so it is Ready with that tag.
        assertEquals(TranscriptRules.Language.Ready("pt-BR"), TranscriptRules.language("pt", listOf("en-US", "pt-BR"), listOf("pt")))
        // An exact tag match ignoring case beats en-GB. The installed tag is returned as written.
        assertEquals(TranscriptRules.Language.Ready("EN-us"), TranscriptRules.language("en-US", listOf("en-GB", "EN-us"), emptyList()))
        // No installed match for de-AT, but de-DE can be downloaded for the same language.
        assertEquals(TranscriptRules.Language.Download("de-DE"), TranscriptRules.language("de-AT", listOf("en"), listOf("de-DE")))
        // Neither list has the language.
        assertEquals(TranscriptRules.Language.Unsupported, TranscriptRules.language("fr", listOf("en"), listOf("de")))
        // Each segment is trimmed, blank ones are dropped, and the rest are joined with single
        // spaces.
        assertEquals("a b", TranscriptRules.joinSegments(listOf(" a ", "  ", "b")))
        // A result is refused when the first flag is false or when the text is blank.
        assertFalse(TranscriptRules.accepted(false, "texto") || TranscriptRules.accepted(true, " "))
        assertFalse(TranscriptRules.supported(32))
    }
}
