/*
 * Composes BaseCover from the vault and the cover field of the held row.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composable

internal class BaseGalleryCover(private val vault: Vault, private val linha: BaseRow) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BaseCover(vault, linha.cover)
    }
}
