/*
 * Draws the clear button for a search field: an icon action whose click empties the query and asks
 * the focus requester for focus, ignoring any failure from that request. The click lambda is
 * stored in the composer and rebuilt only when the consulta state object changes, so
 * recompositions reuse the same callback.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

internal class SearchClearIcon(
    private val consulta: MutableState<String>,
    private val foco: FocusRequester,
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(c: Composer, k: Int) {
        // The body is skipped only when the low two bits of k equal 2 and the composer reports
        // that it can skip.
        if ((k and 3) != 2 || !c.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(346242754, k, -1, "br.com.ralvaza.SearchScreen.<anonymous>.<anonymous>.<anonymous> (Screens.kt:951)")
            }
            val s1 = R.drawable.tb_x
            val s2 = stringResource(R.string.search_clear_query, c, 0)
            val s3 = consulta
            val s4 = foco
            c.startReplaceGroup(1966845927)
            val s5 = c.changed(s3)
            var rv = c.rememberedValue()
            if (s5 || rv === Composer.Companion.Empty) {
                rv = {
                    s3.value = ""
                    runCatching { s4.requestFocus() }
                    Unit
                }
                c.updateRememberedValue(rv)
            }
            c.endReplaceGroup()
            IconAction(s1, s2, false, rv as () -> Unit, c, 0, 4)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            c.skipToGroupEnd()
        }
    }
}
