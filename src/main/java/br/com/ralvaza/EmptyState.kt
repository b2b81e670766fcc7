/*
 * Draws a centered column with an icon, a message and optional action buttons, all colored from
 * the current theme. Each EmptyAction's label and onClick are used as given, and the list order
 * decides which button stands out.
 */
package br.com.ralvaza

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Estado vazio padrão do app:
    ícone 48dp em onSurfaceVariant + texto centralizado da mesma cor,
    padding de 24dp, e quantas ações o chamador quiser embaixo —
    a primeira num FilledTonalButton pra ser a ação principal do vazio,
    as demais em TextButton. */
@Composable
fun EmptyState(
    @DrawableRes iconRes: Int, text: String, modifier: Modifier,
    actions: List<EmptyAction> = emptyList(),
) {
    // The padding is added after the caller's modifier, so a caller's fillMaxSize still centers
    // the column inside a 24dp inset.
    Box(modifier.padding(24.dp), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp),
               horizontalAlignment = Alignment.CenterHorizontally) {
            // A null content description marks the icon as decorative, and the text below carries
            // the meaning.
            Icon(painterResource(iconRes), null, Modifier.size(48.dp),
                 tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant,
                 textAlign = TextAlign.Center,
                 modifier = Modifier.fillMaxWidth())
            // Only index 0 gets the tonal button. An empty list draws nothing under the text, and
            // with three actions the last two become plain text buttons.
            actions.forEachIndexed { i, a ->
                if (i == 0) FilledTonalButton(onClick = a.onClick) { Text(a.label) }
                else TextButton(onClick = a.onClick) { Text(a.label) }
            }
        }
    }
}
