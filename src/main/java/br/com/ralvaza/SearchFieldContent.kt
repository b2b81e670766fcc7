/*
 * Draws the search text field, bound to the consulta state and to the foco focus requester. Each
 * edit is written into consulta. The keyboard's search action calls lembra with the context,
 * vault, query and recent-list state, then hides the software keyboard if there is one. A trailing
 * clear icon is built only while the query is non-empty. Each callback is cached in the composer
 * inside its own replace group and rebuilt only when its inputs change.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction

internal class SearchFieldContent(
    private val ctxBusca: Context,
    private val vault: Vault,
    private val consulta: MutableState<String>,
    private val teclado: SoftwareKeyboardController?,
    private val foco: FocusRequester,
    private val recentes: MutableState<List<String>>,
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(c: Composer, k: Int) {
        if ((k and 3) != 2 || !c.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1633685752, k, -1, "br.com.ralvaza.SearchScreen.<anonymous>.<anonymous> (Screens.kt:947)")
            }
            val s1 = consulta
            val s2 = s1.value
            c.startReplaceGroup(1546189381)
            // With an empty query the trailing icon is null, so no clear button shows; after
            // typing "a" it becomes non-null on the next composition.
            val s3 = when {
                consulta.value.isEmpty() -> null
                else -> rememberComposableLambda(346242754, true, SearchClearIcon(consulta, foco), c, 54)
            }
            c.endReplaceGroup()
            c.startReplaceGroup(1546203264)
            // A change in ctxBusca, vault, consulta or teclado forces a new search callback
            // instead of reusing the cached one.
            val s9 = c.changedInstance(ctxBusca) or c.changedInstance(vault) or c.changed(consulta) or c.changed(teclado)
            var rb = c.rememberedValue()
            if (s9 || rb === Composer.Companion.Empty) {
                rb = { _: KeyboardActionScope ->
                    br.com.ralvaza.lembra(ctxBusca, vault, consulta, recentes)
                    teclado?.hide()
                }
                c.updateRememberedValue(rb)
            }
            c.endReplaceGroup()
            val s4 = KeyboardActions(onSearch = rb as KeyboardActionScope.() -> Unit)
            val s5 = KeyboardOptions(imeAction = ImeAction.Search)
            // The focus requester is attached here so the clear icon's requestFocus call can
            // return focus to this field.
            val s6 = Modifier.fillMaxWidth().focusRequester(foco)
            c.startReplaceGroup(1546182420)
            val s7 = c.changed(consulta)
            val s8 = consulta
            var rv = c.rememberedValue()
            if (s7 || rv === Composer.Companion.Empty) {
                // Every edit goes straight to consulta, so the displayed text s2 is read back from
                // that state on the next composition.
                rv = { v: String -> s8.value = v }
                c.updateRememberedValue(rv)
            }
            c.endReplaceGroup()
            OutlinedTextField(s2, rv as (String) -> Unit, s6, false, false, null, null, ComposableSingletons.lambda25, null, s3, null, null, null, false, null, s5, s4, true, 0, 0, null, null, null, c, 12582912, 12779520, 0, 8158584)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            c.skipToGroupEnd()
        }
    }
}
