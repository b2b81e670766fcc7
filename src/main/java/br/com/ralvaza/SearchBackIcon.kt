/*
 * Draws the back button of the search bar by rendering BackAction with the given onBack callback.
 * When the low two bits of k equal 2 and the composer can skip, it skips the group instead.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class SearchBackIcon(
    private val onBack: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(c: Composer, k: Int) {
        if ((k and 3) != 2 || !c.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1158183238, k, -1, "br.com.ralvaza.SearchScreen.<anonymous>.<anonymous> (Screens.kt:961)")
            }
            BackAction(onBack, c, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            c.skipToGroupEnd()
        }
    }
}
