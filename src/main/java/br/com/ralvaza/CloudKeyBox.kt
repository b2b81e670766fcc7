/*
 * Shows a recovery key or account code in a monospace box that can be selected, with a copy
 * button.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** Caixa da chave, com o botão de copiar rotulado [copyLabel]. */
@Suppress("DEPRECATION")
@Composable
internal fun CloudKeyBox(key: String, copyLabel: String) {
    val clipboard = LocalClipboardManager.current
    Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = MaterialTheme.shapes.medium, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            SelectionContainer {
                Text(key, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium)
            }
            TextButton(onClick = { clipboard.setText(AnnotatedString(key)) }) { Text(copyLabel) }
        }
    }
}
