/*
 * Normalizes a daily-notes folder as typed by the user into the vault-relative form the core and
 * the preferences keep: forward slashes, no blank or "." segments, no leading or trailing slash.
 * The root is the empty string. Whether the folder is allowed is left to the core.
 */
package br.com.ralvaza

object DailyFolder {
    /** "  /Diário//2024/ " vira "Diário/2024"; "." e "/" viram "". */
    fun normalize(folder: String): String =
        folder.replace('\\', '/')
            .split('/')
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != "." }
            .joinToString("/")
}
