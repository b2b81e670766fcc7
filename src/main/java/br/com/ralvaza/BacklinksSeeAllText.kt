/*
 * Renders the label of the see-all-backlinks button inside a Row, formatting the string resource
 * with the current backlink count.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

/** Texto do botão que mostra todos os backlinks. */
private class BacklinksSeeAllText(
    private val backlinks: MutableState<List<String>>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reads backlinks.value during composition, so the label recomposes when the list changes.
        Text(
            stringResource(
                R.string.backlinks_see_all,
                backlinks.value.size
            ),
        )
    }
}
