/*
 * Draws the toolbar's more icon, turned 45 degrees while painel is true and upright otherwise.
 */
package br.com.ralvaza

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

@Composable
internal fun EditorToolbarMoreIcon(painel: MutableState<Boolean>) {
    // Reading painel.value here makes the icon recompose whenever the panel flag flips.
    Icon(
        painterResource(R.drawable.tb_plus),
        contentDescription = stringResource(R.string.fmt_more),
        modifier = Modifier.rotate(if (painel.value) 45f else 0f),
    )
}
