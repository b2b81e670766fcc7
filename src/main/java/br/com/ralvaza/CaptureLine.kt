/*
 * Suspending wrapper that hands one line to the vault's capture.
 */
package br.com.ralvaza

suspend fun captureLine(vault: Vault, linha: String) {
    vault.capture(linha)
}
