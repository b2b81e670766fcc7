/*
 * Composable label for one option, showing the string resource `$rotulo` in bold only when `$i`
 * equals `$p`.
 */
package br.com.ralvaza

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class TaskFieldsLabelLambda(
    private val `$rotulo`: Int,
    private val `$i`: Int,
    private val `$p`: Int,
) : @Composable() () -> Unit {
    @Composable()
    override fun invoke() {
        Text(
            text = androidx.compose.ui.res.stringResource(
                id = `$rotulo`,
            ),

            fontWeight = if (`$i` == `$p`) { FontWeight.Bold } else { null },
        )
    }
}
