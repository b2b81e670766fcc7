/*
 * Composable marker for one priority option. When `$i` is above zero it draws a 12 dp filled dot
 * whose color comes from PRIORITY_COLORS at that index, passed through legivel. Otherwise it draws
 * a ring of the same size in the theme's outline color.
 */
package br.com.ralvaza

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class TaskFieldsPriorityDotLambda(
    private val `$i`: Int,
    private val `$cs`: ColorScheme,
) : @Composable() () -> Unit {
    @Composable()
    override fun invoke() {
        // Only positive values reach the PRIORITY_COLORS lookup, so this lambda never reads entry
        // zero of that palette.
        if (`$i` > 0) {
            // clip precedes background so that the fill stays round.
            androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier
                .size(
                    size = 12.dp,
                )
                .clip(
                    shape = CircleShape,
                )
                .background(
                    color = legivel(
                        color = PRIORITY_COLORS[`$i`],
                    ),
                ),
            )
        } else {
            // No priority: outlined circle instead of a filled one
            androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier
                .size(
                    size = 12.dp,
                )
                .border(
                    width = 1.dp,
                    color = `$cs`.outline,
                    shape = CircleShape,
                ),
            )
        }
    }
}
