/*
 * Draws the header of a collapsible list section: its title, how many items it holds, and a
 * chevron. The whole row toggles the section.
 */
package br.com.ralvaza

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Cabeçalho de seção recolhível: título, contagem e a seta, que diz o que o toque fará. */
@Composable
internal fun SectionHeader(title: String, count: Int, open: Boolean, onToggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onToggle)
            .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
        Text(
            count.toString(),
            modifier = Modifier.padding(start = 8.dp).weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Icon(
            painterResource(if (open) R.drawable.tb_chevron_up else R.drawable.tb_chevron_down),
            contentDescription = stringResource(if (open) R.string.section_collapse else R.string.section_expand),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
