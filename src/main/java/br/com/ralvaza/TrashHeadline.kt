/*
 * Lays out a cloud-trash file's name and extension tag in one row, with the name giving way so the
 * tag stays visible.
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

/** Nome do arquivo da lixeira da nuvem, com a etiqueta da extensão quando houver. */
@Composable
internal fun trashHeadline(parts: DisplayName.Parts) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With weight and fill = false, a long name shrinks and ellipsizes before the tag is
        // squeezed out, while a short name keeps its own width so the tag sits right beside it.
        Text(parts.name, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
        if (parts.tag.isNotEmpty()) {
            Text(
                parts.tag,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
    }
}
