/*
 * Makes the label for a display name, showing only its name part in at most two lines, ending in
 * an ellipsis.
 */
package br.com.ralvaza

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal fun FolderNameLabel(
    nome: br.com.ralvaza.DisplayName.Parts,
): @Composable () -> Unit = {
    Text(nome.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
}

/** O título de uma linha da pasta: o nome de exibição. */
@Composable
internal fun FolderHeadline(nome: DisplayName.Parts) {
    FolderNameLabel(nome)()
}
