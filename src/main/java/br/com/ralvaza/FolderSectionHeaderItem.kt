/*
 * Makes the list item for the files section header, showing how many entries the list holds.
 */
package br.com.ralvaza

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

/**
 * Clicking flips arquivosAberta, and the header redraws with the new value because it reads that
 * state.
 */
internal fun FolderSectionHeaderItem(
    lista: List<Entry>,
    arquivosAberta: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    SectionHeader(stringResource(R.string.section_files), lista.size, arquivosAberta.value) { arquivosAberta.value = !arquivosAberta.value }
}

/** O cabeçalho recolhível da seção de arquivos, como item da lista. */
@Composable
internal fun LazyItemScope.arquivosSection(
    lista: List<Entry>,
    arquivosAberta: MutableState<Boolean>,
) {
    FolderSectionHeaderItem(lista, arquivosAberta)(this)
}
