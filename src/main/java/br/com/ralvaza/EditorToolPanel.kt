/*
 * The editor's tool panel, opened from the toolbar's more button: every tool that is not on the
 * bar. A tap runs the tool on the field and closes the panel; a long press pins the tool to the
 * bar. When the bar order differs from the default, the panel also offers to reset it.
 */
package br.com.ralvaza

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

class EditorToolPanel(val editorState: EditorState, val tools: List<EditorTool>, val order: MutableState<List<String>>, val onTools: (List<String>) -> Unit, val onClose: () -> Unit) {
   @Composable
   operator fun invoke() {
      editorToolPanel(this.editorState, this.tools, this.order, this.onTools, this.onClose)
   }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun editorToolPanel(
   editorState: EditorState,
   tools: List<EditorTool>,
   order: MutableState<List<String>>,
   onTools: (List<String>) -> Unit,
   onClose: () -> Unit,
) {
   Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
      FlowRow {
         tools.forEach { tool ->
            // Only tools of the known list can go to the bar.
            val fixavel = tool.id in ToolbarOrder.ALL
            Box(
               modifier = Modifier
                  .size(SLOT)
                  .combinedClickable(
                     role = Role.Button,
                     onClickLabel = tool.label,
                     onLongClickLabel = if (fixavel) stringResource(R.string.fmt_bar_pin) else null,
                     onLongClick = if (fixavel) {
                        { onTools(ToolbarOrder.promote(order.value, tool.id)) }
                     } else null,
                     onClick = {
                        editorState.field?.let(tool.action)
                        onClose()
                     },
                  ),
               contentAlignment = Alignment.Center,
            ) {
               Icon(painterResource(tool.icon), contentDescription = tool.label)
            }
         }
      }
      Text(
         stringResource(R.string.fmt_bar_hint),
         color = MaterialTheme.colorScheme.onSurfaceVariant,
         style = MaterialTheme.typography.bodySmall,
      )
      if (!ToolbarOrder.isDefault(order.value)) {
         TextButton(onClick = { onTools(ToolbarOrder.DEFAULT) }) { Text(stringResource(R.string.fmt_bar_reset)) }
      }
   }
}
