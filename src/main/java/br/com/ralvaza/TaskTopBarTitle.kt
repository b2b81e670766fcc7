/*
 * Title of the task screen's top bar: the name of the board the task belongs to.
 */
package br.com.ralvaza

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class TaskTopBarTitle(private val relBundle: String) {
    @Composable
    operator fun invoke() {
        Text(
            DisplayName.of(relBundle.substringAfterLast('/'), true).name,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
