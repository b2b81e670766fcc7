/*
 * Composable text for a column, showing its name in bold only when the column's id equals
 * `$status`.
 */
package br.com.ralvaza

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class StatusPillTextLambda(
    private val `$col`: Column,
    private val `$status`: Int,
) : @Composable() () -> Unit {
    @Composable()
    override fun invoke() {
        Text(
            text = `$col`.name,

            fontWeight = if (`$col`.id == `$status`) { FontWeight.Bold } else { null },
        )
    }
}
