/*
 * Navigation icon of the task screen's top bar: the back arrow.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composable

internal class TaskTopBarBack(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        BackAction(onBack)
    }
}
