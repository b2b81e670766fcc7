/*
 * Composable icon for the due-date clear action: the tb_x drawable at 18 dp, tinted with the
 * theme's onSurfaceVariant color.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal class TaskFieldsClearIconLambda(
    private val `$cs`: ColorScheme,
) : @Composable() () -> Unit {
    @Composable()
    override fun invoke() {
        // The task_due_clear string serves as the content description, so screen readers can
        // announce the icon even though it shows no text.
        Icon(
            painter = painterResource(
                id = R.drawable.tb_x,
            ),

            contentDescription = androidx.compose.ui.res.stringResource(
                id = R.string.task_due_clear,
            ),

            modifier = androidx.compose.ui.Modifier.size(
                size = 18.dp,
            ),

            tint = `$cs`.onSurfaceVariant,

        )
    }
}
