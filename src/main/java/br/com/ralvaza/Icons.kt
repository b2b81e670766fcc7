/*
 * Compose icon buttons for the app bars: IconAction draws a drawable whose label becomes its
 * content description, and the help and back actions build on it with fixed icons and strings.
 */
package br.com.ralvaza

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

/** Ícone de ação (mesma família de traço "tabler" do resto do app). */
@Composable
fun IconAction(icon: Int, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(painterResource(icon), contentDescription = label)
    }
}

/** Abre o manual na seção da aba em que o usuário está. */
@Composable
fun HelpAction(secao: String) {
    // The context is read here during composition because the click lambda runs later, outside
    // composition, where LocalContext can't be read.
    val ctx = LocalContext.current
    IconAction(R.drawable.tb_help_circle, stringResource(R.string.help)) {
        openHelp(ctx, secao)
    }
}

@Composable
fun BackAction(onBack: () -> Unit) {
    IconAction(R.drawable.tb_arrow_left, stringResource(R.string.back), onClick = onBack)
}
