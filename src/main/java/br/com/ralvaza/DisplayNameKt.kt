/*
 * Compose pieces that show a file name split by DisplayName.of: the name in one ellipsized line,
 * with the extension tag beside it in small, muted text.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A etiqueta pequena de extensão (TXT, PDF, …): `labelSmall` + cor variante, discreta - o nome é que manda.
 */
@Composable
 fun ExtTag(tag: String, modifier: Modifier = Modifier) {
    Text(tag, modifier = modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1,
        style = MaterialTheme.typography.labelSmall)
}

/**
 * O nome do arquivo numa linha, com elipse no fim, e a etiqueta de extensão ao lado quando houver.
 */
@Composable
 fun DisplayTitle(fileName: String) {
    // isDir is left at false, so the name is always split by the file rules.
    val parts = DisplayName.of(fileName)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A weight with fill = false lets a long name shrink and ellipsize so the tag stays
        // visible, while a short name takes only the width it needs.
        Text(parts.name, modifier = Modifier.weight(1f, fill = false), maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        if (parts.tag.isNotEmpty()) ExtTag(parts.tag, Modifier.padding(start = 8.dp))
    }
}
