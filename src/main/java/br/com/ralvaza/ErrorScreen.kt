/*
 * Fills the screen with an error, the message centred in the theme's error colour and an optional
 * smaller detail line below it.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Tela de erro: a mensagem no centro e, se houver, o detalhe embaixo em letra menor. */
@Composable
fun ErrorScreen(message: String, detail: String = "") {
    // spacedBy with CenterVertically puts 8 dp between the two texts and centres them as one group
    // in the height.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        // detail defaults to empty, so a call with only a message draws a single text.
        if (detail.isNotEmpty()) {
            Text(detail, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        }
    }
}
