package br.com.ralvaza

import androidx.annotation.StringRes
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** O texto de uma entrada de menu, a partir do recurso. */
@Composable
fun MenuLabel(@StringRes label: Int) {
    Text(stringResource(label))
}
