/*
 * Chooses the recordings folder name and each recording's file name. resolve checks every known
 * localized folder name under the root and reuses the first that exists. Only when none exists
 * does it fall back to the name for the given language.
 */
package br.com.ralvaza

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pasta das gravações, com o nome no idioma do app.
 */
object AudioFolder {
    /**
     * Insertion order matters: when several folders exist, resolve picks the first one listed
     * here.
     */
    private val PORIDIOMA = linkedMapOf(
        "pt" to "Gravações",
        "en" to "Recordings",
        "es" to "Grabaciones",
        "de" to "Aufnahmen",
        "fr" to "Enregistrements",
        "it" to "Registrazioni",
        "ja" to "録音",
        "zh" to "录音",
        "ko" to "녹음",
        "ru" to "Записи",
    )

    /** Nomes reconhecidos independentemente do idioma atual. */
    val KNOWN: Collection<String> get() = PORIDIOMA.values

    /**
     * An unlisted language such as "nl" gets the English name.
     */
    fun forLanguage(lang: String): String = PORIDIOMA[lang] ?: PORIDIOMA.getValue("en")

    /**
     * Reutiliza uma *existente*, e não a do idioma atual.
     * Sem isso, trocar de idioma criaria uma pasta nova e fragmentaria os áudios
     * entre as duas.
     */
    fun resolve(root: File, lang: String = Locale.getDefault().language): String =
        KNOWN.firstOrNull { File(root, it).isDirectory } ?: forLanguage(lang)

    /** Carimbo + extensão. */
    fun fileName(now: LocalDateTime): String =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss").format(now) + ".m4a"
}
