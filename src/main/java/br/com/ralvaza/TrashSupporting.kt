package br.com.ralvaza

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Pasta de origem, quando e tamanho de um arquivo da lixeira da nuvem, numa linha. */
@Composable
internal fun trashSupporting(pasta: String, quando: String, tamanho: String) {
    // The root folder is "", and is left out rather than shown as an empty part.
    Text(
        listOf(pasta, quando, tamanho).filter { it.isNotEmpty() }.joinToString(" · "),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
