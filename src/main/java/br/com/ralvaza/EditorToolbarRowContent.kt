/*
 * Lays out the editor toolbar as a row of equal-width slots, one per tool in naBarra plus a final
 * one toggling painel. Taps run a tool's action on the current field; long presses hand a
 * reordered list to muda.
 */
package br.com.ralvaza

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** Altura de cada posição da barra do editor (e lado de cada ferramenta do painel). */
internal val SLOT = 48.dp

@Composable
internal fun EditorToolbarRowContent(
    naBarra: List<EditorTool>,
    muda: (List<String>) -> Unit,
    state: EditorState,
    ordem: MutableState<List<String>>,
    painel: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        naBarra.forEach { tool ->
            // Ferramentas da lista conhecida ganham a ação de desafixar no toque longo.
            val fixo = tool.id in ToolbarOrder.ALL
            // A long press passes ToolbarOrder.demote of ordem.value to muda and never writes
            // ordem here; a tap does nothing while state.field is null, otherwise it hands the
            // field to tool.action.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(SLOT)
                    .combinedClickable(
                        role = Role.Button,
                        onLongClickLabel = if (fixo) stringResource(R.string.fmt_bar_unpin) else null,
                        onLongClick = if (fixo) {
                            { muda(ToolbarOrder.demote(ordem.value, tool.id)) }
                        } else {
                            // Null leaves tools outside ToolbarOrder.ALL with no long-press action
                            // or label.
                            null
                        },
                        onClick = { state.field?.let(tool.action) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(tool.icon), contentDescription = tool.label)
            }
        }
        // This slot also has weight 1, so four tools give five slots, each a fifth of the width.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // Flipping painel also turns the icon drawn by EditorToolbarMoreIcon.
            IconButton(onClick = { painel.value = !painel.value }) {
                EditorToolbarMoreIcon(painel)
            }
        }
    }
}
