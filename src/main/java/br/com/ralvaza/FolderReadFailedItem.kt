/*
 * Makes the list item shown when a folder cannot be read.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Puts the text e into the folder_read_failed string and draws it with 16dp padding in the theme's
 * error colour.
 */
internal fun FolderReadFailedItem(
    e: String,
): @Composable LazyItemScope.() -> Unit = {
    Text(stringResource(R.string.folder_read_failed, e), modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
}

/** A linha de erro de leitura da pasta, como item da lista. */
@Composable
internal fun LazyItemScope.erroSection(e: String) {
    FolderReadFailedItem(e)(this)
}
