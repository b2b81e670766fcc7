/*
 * Remembers, for the life of the process, the passphrase of the last successful decrypt, so secure
 * notes and secret table cells open again without asking.
 */
package br.com.ralvaza

/** Frase da sessão: vazia até a primeira abertura bem-sucedida. */
object SecureSession {
    @Volatile
    var passphrase: String = ""
}
