/*
 * Wraps BackAction in a composable function object bound to the given back handler.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composable

/** Seta de voltar da tela da nota. */
class NoteBackContent(private val onBack: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BackAction(onBack)
    }
}
