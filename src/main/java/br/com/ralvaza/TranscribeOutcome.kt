package br.com.ralvaza

/** Resultado de uma tentativa de transcrição. */
sealed interface TranscribeOutcome {
    /** Texto transcrito. */
    data class Done(val text: String) : TranscribeOutcome

    /** Idioma não disponível. */
    data object NoLanguage : TranscribeOutcome

    /** Modelo do idioma sendo baixado. */
    data object Downloading : TranscribeOutcome

    /** A transcrição falhou. */
    data object Failed : TranscribeOutcome

    /** Sem texto transcrito. */
    data object Empty : TranscribeOutcome
}
