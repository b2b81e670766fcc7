/*
 * Renders one task card of a column's lazy list with a move-to dropdown anchored on it. The lazy
 * list calls the instance with an index into items. The card's menu toggle flips a remembered flag
 * that opens the dropdown. Choosing a target column closes the menu, has the vault move the task
 * within relBundle in the session scope, and then increments the shared recarga counter. The
 * attachment count is read from the anexos map by the card's filesKey.
 */
package br.com.ralvaza

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/** [items] do bloco desta coluna (lazy). */
internal class BoardItemContent(
    private val items: List<TaskCard>,
    private val cor: Color,
    private val porId: Map<Int, BoardTag>,
    private val col: Column,
    private val hoje: LocalDate?,
    private val prioridades: List<Int>,
    private val onOpenTask: (TaskCard) -> Unit,
    private val anexos: Map<String, Int>,
    private val board: Board,
    private val vault: Vault,
    private val relBundle: String,
    private val recarga: MutableIntState,
) {
    /**
     * The index must be inside the bounds of items, because items[i] throws otherwise.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val t = items[i]
        // Open flag for this item's menu, remembered across recompositions; it starts closed.
        var menu by remember { mutableStateOf(false) }
        // Card e menu de mover no mesmo Box, com o menu ancorado no card.
        Box(contentAlignment = Alignment.TopStart) {
            // The attachment count falls back to 0 when anexos has no entry for filesKey. The
            // callbacks are remembered, so the same lambdas are reused; onOpen is rebuilt only when
            // onOpenTask or t changes.
            TaskCardView(
                card = t,
                cor = cor,
                boardTags = porId,
                concluida = col.done,
                hoje = hoje!!,
                anexos = anexos[t.filesKey] ?: 0,
                prioridades = prioridades,
                onMove = remember { { menu = !menu } },
                onOpen = remember(onOpenTask, t) { { onOpenTask(t) } },
            )
            val emptyMenu = menu

            // Dismissing only clears the flag, so no task is moved.
            DropdownMenu(expanded = emptyMenu, onDismissRequest = remember { { menu = false } }) {
                // A disabled item with an empty onClick serves as the header above the targets.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.board_move_to)) },
                    onClick = {},
                    enabled = false,
                )
                // MoveTargets.of receives every column id in board order plus the task's current
                // status.
                for (colId in MoveTargets.of(board.columns.map { it.id }, t.status)) {
                    // first throws if colId matches no column in board.columns.
                    val target = board.columns.first { it.id == colId }
                    // A column whose color hexColor cannot convert gets a gray dot.
                    val dot = hexColor(target.color) ?: Color.Gray
                    DropdownMenuItem(
                        text = { Text(target.name) },
                        onClick = remember(vault, relBundle, t, target) {
                            {
                                // The menu closes, then the task moves, then the counter rises,
                                // for example from 3 to 4, even when the move failed.
                                menu = false
                                NoteSessions.launch {
                                    runCatching { vault.moveTask(relBundle, t.id, target.id) }
                                    recarga.intValue++
                                }
                            }
                        },
                        leadingIcon = {
                            Box(Modifier.size(12.dp).clip(CircleShape).background(dot))
                        },
                    )
                }
            }
        }
    }
}
