/*
 * Draws the search text field, bound to the consulta state and to the foco focus requester. Each
 * edit is written into consulta. The keyboard's search action calls lembra with the context,
 * vault, query and recent-list state, then hides the software keyboard if there is one. A trailing
 * clear icon is built only while the query is non-empty.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction

@Composable
internal fun SearchFieldContent(
    ctxBusca: Context,
    vault: Vault,
    consulta: MutableState<String>,
    teclado: SoftwareKeyboardController?,
    foco: FocusRequester,
    recentes: MutableState<List<String>>,
) {
    OutlinedTextField(
        value = consulta.value,
        // Every edit goes straight to consulta, so the displayed text is read back from that state
        // on the next composition.
        onValueChange = { v: String -> consulta.value = v },
        // The focus requester is attached here so the clear icon's requestFocus call can return
        // focus to this field.
        modifier = Modifier.fillMaxWidth().focusRequester(foco),
        placeholder = { Text(stringResource(R.string.search_space_hint)) },
        // With an empty query the trailing icon is null, so no clear button shows.
        trailingIcon = if (consulta.value.isEmpty()) null else { { SearchClearIcon(consulta, foco) } },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = {
            lembra(ctxBusca, vault, consulta, recentes)
            teclado?.hide()
        }),
        singleLine = true,
    )
}
