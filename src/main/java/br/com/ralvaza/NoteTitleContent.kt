/*
 * A composable function object that shows the note's file name as the title. It reads the tab and
 * path state during composition, so changes to either recompose it.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Título da nota (último segmento do caminho), mostrado só na aba 1. */
class NoteTitleContent(
    private val aba: MutableIntState,
    private val rel: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // For "pasta/sub/nota" the title is "nota". A path without '/' is shown whole.
        if (aba.intValue == 1) DisplayTitle(rel.value.substringAfterLast('/'))
    }
}
