/*
 * Draws the task screen's top app bar from state holders and collaborators captured at
 * construction. The shared menu flag drives the overflow dropdown: the dots icon sets it, and
 * dismissal and every item clear it. Save writes the title straight away and then launches the
 * follow-up step in a NoteSessions coroutine, which waits for that write and leaves the screen.
 * Delete only raises the excluir flag for other code to act on.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import java.util.concurrent.atomic.AtomicBoolean

/** Top bar of the task screen; the overflow menu only appears while a card is open. */
internal class TaskTopBar(
    private val relBundle: String,
    private val onBack: () -> Unit,
    private val card: TaskCard?,
    private val menu: MutableState<Boolean>,
    private val titulo: MutableState<String>,
    private val chaveTitulo: String,
    private val vault: Vault,
    private val guid: String,
    private val board: MutableState<Board?>,
    private val naTela: AtomicBoolean,
    private val gravado: MutableState<String>,
    private val saindo: MutableState<Boolean>,
    private val excluir: MutableState<Boolean>
    ) {
    /**
     * TopAppBar is marked experimental in Material3, so the opt-in is required to call it.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Title and navigation icon are rebuilt on each recomposition, and the help action after
        // the card-only menu is always shown.
        TopAppBar(
            title = { TaskTopBarTitle(relBundle)() },
            navigationIcon = { TaskTopBarBack(onBack)() },
            actions = {
                if (card != null) {
                    // Holding the icon and the menu in one Box lets the dropdown anchor its popup
                    // to the icon.
                    Box(contentAlignment = Alignment.TopStart) {
                        // stringResource is composable, so the icon's description is resolved
                        // during composition.
                        val s3 = stringResource(R.string.more)
                        IconAction(
                            icon = R.drawable.tb_dots,
                            label = s3,
                            onClick = { menu.value = true }
                        )
                        // Dismissing the menu by tapping outside it resets the shared flag, so the
                        // next tap on the icon opens it again.
                        DropdownMenu(
                            expanded = menu.value,
                            onDismissRequest = { menu.value = false }
                        ) {
                            // gravaTitulo runs synchronously in the click handler, so the title is
                            // written before the coroutine below is started.
                            DropdownMenuItem(text = { Text(stringResource(R.string.save)) }, onClick = {
                                menu.value = false
                                gravaTitulo(
                                    card,
                                    chaveTitulo,
                                    titulo,
                                    gravado,
                                    vault,
                                    relBundle,
                                    guid,
                                    board
                                )
                                NoteSessions.launch {
                                    leaveAfterTitleSaved(
                                        chaveTitulo = chaveTitulo,
                                        naTela = naTela,
                                        onBack = onBack,
                                        vault = vault,
                                        relBundle = relBundle,
                                        guid = guid,
                                        board = board,
                                        saindo = saindo
                                    )
                                }
                            })
                            DropdownMenuItem(text = { Text(stringResource(R.string.delete)) }, onClick = {
                                menu.value = false
                                excluir.value = true
                            })
                        }
                    }
                }
                HelpAction(secao = "tarefas")
            }
        )
    }
}
