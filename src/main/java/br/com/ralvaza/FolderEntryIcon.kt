/*
 * Makes an entry's icon from the resource that entryIcon picks. It has no content description, so
 * it is treated as decorative.
 */
package br.com.ralvaza

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

internal fun FolderEntryIcon(
    e: Entry,
): @Composable () -> Unit = {
    Icon(painterResource(entryIcon(e)), contentDescription = null)
}

/** O ícone à esquerda de uma linha da pasta. */
@Composable
internal fun FolderLeading(e: Entry) {
    FolderEntryIcon(e)()
}
