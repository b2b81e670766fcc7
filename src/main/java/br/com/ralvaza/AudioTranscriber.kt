/*
 * Transcribes an audio file on the device with Android 13's on-device speech recognizer. The file
 * is decoded to 16-bit PCM (MediaExtractor + MediaCodec), folded to mono (TranscriptRules.toMono)
 * and fed to the recognizer through a pipe as its audio source, in a segmented session so long
 * files come back piece by piece. The device language is matched against the recognizer's
 * installed and downloadable languages first: a downloadable one is asked for and reported as
 * Downloading. The result counts only when the whole file was read and some text came back.
 */
package br.com.ralvaza

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume

object AudioTranscriber {

    /** O áudio decodificado: PCM16 mono, a taxa de amostragem e se o arquivo foi lido inteiro. */
    private class Pcm(val mono: ByteArray, val sampleRate: Int, val complete: Boolean)

    /** Há reconhecimento no aparelho (Android 13 ou mais novo)? */
    fun available(context: Context): Boolean =
        TranscriptRules.supported(Build.VERSION.SDK_INT) &&
            runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(context) }.getOrDefault(false)

    @RequiresApi(33)
    suspend fun run(context: Context, file: File): TranscribeOutcome {
        val pcm = withContext(Dispatchers.IO) { runCatching { decode(file) }.getOrNull() }
            ?: return TranscribeOutcome.Failed
        // The recognizer must be created and driven on the main thread.
        return withContext(Dispatchers.Main) {
            val recognizer = runCatching { SpeechRecognizer.createOnDeviceSpeechRecognizer(context) }
                .getOrNull() ?: return@withContext TranscribeOutcome.Failed
            try {
                val suporte = support(context, recognizer) ?: return@withContext TranscribeOutcome.Failed
                val wanted = Locale.getDefault().toLanguageTag()
                when (val l = TranscriptRules.language(
                    wanted, suporte.installedOnDeviceLanguages, suporte.supportedOnDeviceLanguages,
                )) {
                    TranscriptRules.Language.Unsupported -> TranscribeOutcome.NoLanguage
                    is TranscriptRules.Language.Download -> {
                        recognizer.triggerModelDownload(intent(l.tag))
                        TranscribeOutcome.Downloading
                    }
                    is TranscriptRules.Language.Ready -> recognize(recognizer, l.tag, pcm)
                }
            } finally {
                recognizer.destroy()
            }
        }
    }

    private fun intent(tag: String): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)

    /** Os idiomas que o reconhecedor do aparelho tem e os que ele pode baixar. */
    @RequiresApi(33)
    private suspend fun support(context: Context, recognizer: SpeechRecognizer): RecognitionSupport? =
        suspendCancellableCoroutine { cont ->
            recognizer.checkRecognitionSupport(
                intent(Locale.getDefault().toLanguageTag()),
                ContextCompat.getMainExecutor(context),
                object : RecognitionSupportCallback {
                    override fun onSupportResult(recognitionSupport: RecognitionSupport) {
                        if (cont.isActive) cont.resume(recognitionSupport)
                    }

                    override fun onError(error: Int) {
                        if (cont.isActive) cont.resume(null)
                    }
                },
            )
        }

    /** Alimenta o reconhecedor com o PCM por um pipe e junta os segmentos reconhecidos. */
    @RequiresApi(33)
    private suspend fun recognize(recognizer: SpeechRecognizer, tag: String, pcm: Pcm): TranscribeOutcome = coroutineScope {
        val (leitura, escrita) = ParcelFileDescriptor.createPipe()
        val segmentos = mutableListOf<String>()
        // The writer closes its end when done, which tells the recognizer the audio is over. The
        // pipe holds what the recognizer has not read yet.
        val escritor = async(Dispatchers.IO) {
            runCatching {
                ParcelFileDescriptor.AutoCloseOutputStream(escrita).use { it.write(pcm.mono) }
            }.isSuccess
        }
        val ok = suspendCancellableCoroutine { cont ->
            fun fim(sucesso: Boolean) {
                if (cont.isActive) cont.resume(sucesso)
            }
            recognizer.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}

                override fun onSegmentResults(segmentResults: Bundle) {
                    segmentResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()?.let { segmentos += it }
                }

                override fun onEndOfSegmentedSession() = fim(true)

                override fun onResults(results: Bundle?) {
                    results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()?.let { segmentos += it }
                    fim(true)
                }

                // Segments already heard still count when the session ends in an error.
                override fun onError(error: Int) = fim(segmentos.isNotEmpty())
            })
            recognizer.startListening(
                intent(tag)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, leitura)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, pcm.sampleRate)
                    .putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE),
            )
            cont.invokeOnCancellation {
                runCatching { recognizer.cancel() }
                runCatching { leitura.close() }
            }
        }
        // Closing the read end also ends a writer the recognizer stopped reading from.
        runCatching { leitura.close() }
        val escritoInteiro = escritor.await()
        val texto = TranscriptRules.joinSegments(segmentos)
        when {
            !ok -> TranscribeOutcome.Failed
            TranscriptRules.accepted(pcm.complete && escritoInteiro, texto) -> TranscribeOutcome.Done(texto)
            texto.isBlank() -> TranscribeOutcome.Empty
            else -> TranscribeOutcome.Failed
        }
    }

    /** Decodifica a primeira faixa de áudio do arquivo para PCM16 mono. */
    private fun decode(file: File): Pcm? {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            val faixa = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            extractor.selectTrack(faixa)
            val formato = extractor.getTrackFormat(faixa)
            var canais = formato.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var taxa = formato.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val codec = MediaCodec.createDecoderByType(formato.getString(MediaFormat.KEY_MIME)!!)
            val saida = ByteArrayOutputStream()
            var inteiro = false
            try {
                codec.configure(formato, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var fimEntrada = false
                while (true) {
                    if (!fimEntrada) {
                        val i = codec.dequeueInputBuffer(10_000)
                        if (i >= 0) {
                            val n = extractor.readSampleData(codec.getInputBuffer(i)!!, 0)
                            if (n < 0) {
                                codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                fimEntrada = true
                            } else {
                                codec.queueInputBuffer(i, 0, n, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val o = codec.dequeueOutputBuffer(info, 10_000)
                    when {
                        o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            // The decoder's own output format is what the PCM really is.
                            canais = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            taxa = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        }
                        o >= 0 -> {
                            val buf = codec.getOutputBuffer(o)!!
                            val bytes = ByteArray(info.size)
                            buf.position(info.offset)
                            buf.get(bytes)
                            saida.write(bytes)
                            codec.releaseOutputBuffer(o, false)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                inteiro = true
                                break
                            }
                        }
                    }
                }
            } finally {
                runCatching { codec.stop() }
                codec.release()
            }
            val pcm = saida.toByteArray()
            return Pcm(TranscriptRules.toMono(pcm, pcm.size, canais), taxa, inteiro)
        } finally {
            extractor.release()
        }
    }
}
