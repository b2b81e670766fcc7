/*
 * Builds the note screen's top app bar from shared Compose state and is invoked as a composable.
 * The aba value picks the mode: 0 shows search, undo/redo and a read action, and any other value
 * shows an edit action. Actions that need a note path appear only while rel is non-empty. A mode
 * switch always calls guardaPosicao before it writes aba. Switching to reading also launches
 * aplicaNome on scope and does not wait for it.
 */
package br.com.ralvaza

import androidx.compose.material3.ExperimentalMaterial3Api
import android.content.Context
import android.webkit.WebView
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/** Topo da tela: barra superior (título / navegação / ações).
 * Montada só quando as barras de leitura estão aparentes (ou sempre no modo edição). O botão "ler"
 * guarda a posição, aplica o nome da nota e passa para a leitura; o de editar volta à edição. */
internal class NoteScreenTopBar(
    private val aba: MutableIntState,
    private val barras: MutableState<ReadingBars.State>,
    private val rel: MutableState<String>,
    private val onBack: () -> Unit,
    private val dadosConexoes: MutableState<NoteConnections?>,
    private val conexoes: MutableState<Boolean>,
    private val escolhendoEnvio: MutableState<Boolean>,
    private val buscando: MutableState<Boolean>,
    private val editor: EditorState,
    private val nota: MutableState<OpenNote?>,
    private val erro: MutableState<String?>,
    private val ctxNota: Context,
    private val vault: Vault,
    private val leitor: ViewRef<WebView>,
    private val scope: CoroutineScope,
    private val trava: Mutex,
    private val emPacote: Boolean,
    private val novo: Boolean,
    private val nomeEditado: MutableState<Boolean>,
    private val nomeDono: MutableState<Boolean>,
    private val nomeCampo: MutableState<String>,
    private val carimbo: String,
    private val pasta: String,
    private val ext: String,
    private val onFilesChanged: () -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // In edit mode (aba 0) the bar is always composed. In reading it is composed only while
        // barras reports shown, so hiding the bars removes it from composition entirely.
        if (aba.intValue == 0 || barras.value.shown) {
            TopAppBar(
                title = { NoteScreenTitle(aba, rel) },
                navigationIcon = { NoteScreenNavigation(onBack) },
                actions = {
                    if (rel.value.length > 0) {
                        // The click lambda is remembered against the two states it writes, so the
                        // same instance survives recompositions until one of those keys changes.
                        IconAction(R.drawable.tb_list_tree, stringResource(R.string.connections), onClick = remember(dadosConexoes, conexoes) {
                            {
                                // Connection data is reset to null in the same click that raises
                                // the conexoes flag, so both changes are observed together.
                                dadosConexoes.value = null
                                conexoes.value = true
                            }
                        })
                    }
                    if (aba.intValue == 1 && rel.value.length > 0) {
                        // Sharing is offered only in reading mode (aba 1) and only when a note
                        // path exists. The click only raises the chooser flag.
                        IconAction(R.drawable.tb_share, stringResource(R.string.share_note), onClick = remember(escolhendoEnvio) { { escolhendoEnvio.value = true } })
                    }
                    if (aba.intValue == 0) {
                        // Toggles rather than sets, so a second tap closes the search.
                        IconAction(R.drawable.tb_search, stringResource(R.string.find), onClick = remember(buscando) { { buscando.value = !buscando.value } })
                    }
                    if (aba.intValue == 0) {
                        UndoRedoActions(editor)
                        if (rel.value.length > 0) {
                            // The remember keys list every value the lambda captures. A newly
                            // captured value must also be added as a key, or the remembered lambda
                            // keeps using the old one.
                            IconAction(R.drawable.tb_eye, stringResource(R.string.read), onClick = remember(rel, nota, erro, aba, editor, ctxNota, vault, leitor, scope, trava, emPacote, novo, nomeEditado, nomeDono, nomeCampo, carimbo, pasta, ext, onFilesChanged) {
                                {
                                    guardaPosicao(editor, leitor, rel, nota, erro, aba, ctxNota, vault)
                                    // aplicaNome runs in a coroutine and receives trava, while aba
                                    // switches to 1 on the next line without waiting for it to
                                    // finish.
                                    scope.launch { aplicaNome(trava, emPacote, novo, vault, pasta, ext, rel, nomeEditado, carimbo, nomeDono, nomeCampo, nota, ctxNota, onFilesChanged) }
                                    aba.intValue = 1
                                }
                            })
                        }
                    } else {
                        // Any aba value other than 0 reaches this branch, so it serves as the
                        // reading-mode action.
                        IconAction(R.drawable.tb_pencil, stringResource(R.string.edit), onClick = remember(rel, nota, erro, aba, editor, ctxNota, vault, leitor) {
                            {
                                guardaPosicao(editor, leitor, rel, nota, erro, aba, ctxNota, vault)
                                aba.intValue = 0
                            }
                        })
                    }
                }
            )
        }
    }
}
