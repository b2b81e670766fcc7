/*
 * Draws the clear button for a search field: an icon action whose click empties the query and asks
 * the focus requester for focus, ignoring any failure from that request. The click lambda is
 * remembered and rebuilt only when the consulta state object changes, so recompositions reuse the
 * same callback.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

@Composable
internal fun SearchClearIcon(
    consulta: MutableState<String>,
    foco: FocusRequester,
) {
    val limpa = remember(consulta) {
        {
            consulta.value = ""
            runCatching { foco.requestFocus() }
            Unit
        }
    }
    IconAction(R.drawable.tb_x, stringResource(R.string.search_clear_query), onClick = limpa)
}
