/*
 * The result of checking a secret the person typed against the one kept on this device; Failed
 * keeps the service's code.
 */
package br.com.ralvaza

/** O veredito da conferência de um segredo (frase ou chave de recuperação). */
sealed interface SecretCheck {
    data object Right : SecretCheck
    data object Wrong : SecretCheck
    /** Este aparelho não guarda com que conferir. */
    data object NoCopy : SecretCheck
    data class Failed(val code: String) : SecretCheck
}
