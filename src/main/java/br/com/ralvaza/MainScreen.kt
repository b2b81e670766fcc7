/*
 * Chooses what the main area shows from shared state, checked in a fixed order: a stored error
 * comes first, a null vault shows loading, the first-run flag shows the welcome flow, and only
 * then does the normal UI render. In the normal case, Panes.split looks at the navigation stack
 * pilha. A null result means one screen with its bottom bar; otherwise a list pane and a detail
 * pane sit side by side.
 */
package br.com.ralvaza

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MainScreen(
    activity: MainActivity, vault: Vault?, scope: CoroutineScope,
    lerQr: () -> Unit, pilha: SnapshotStateList<Screen>, screen: Screen,
    irPara: (Tab) -> Unit, erro: MutableState<String?>,
    boasVindas: MutableState<Boolean>,
    tela: @Composable (Screen, Vault, (Screen) -> Unit) -> Unit,
    abrir: (Screen) -> Unit, abrirDaLista: (Screen) -> Unit,
) {
    when {
        erro.value != null -> ErrorScreen(
            activity.getString(R.string.core_failed, erro.value), "")
        vault == null -> LoadingScreen()
        boasVindas.value -> {
            // remember keys on scope, activity and vault, so FirstRunScreen gets the same lambda
            // across recompositions until one of them changes; the setup itself runs in a
            // coroutine launched on scope.
            val comecar: () -> Unit = remember(scope, activity, vault) { { scope.launch { activity.seedAndMark(vault, boasVindas) } } }
            val limpar = remember(activity) { { activity.cloneLink = CloneLink("") } }
            // Records the first-run choice, hides the welcome flow and increments activity.rev, so
            // composables reading that counter recompose.
            val pronto = remember(activity) { { FirstRun.markChosen(activity); boasVindas.value = false; activity.rev.intValue += 1 } }
            FirstRunScreen(vault, comecar, lerQr, limpar, pronto)
        }
        else -> {
            val cfg = LocalConfiguration.current
            // The split is attempted only when Panes.isWide accepts the current width and height
            // in dp; pilha is copied to a plain list first.
            val detalhe = Panes.split(pilha.toList(), Panes.isWide(cfg.screenWidthDp, cfg.screenHeightDp))
            if (detalhe == null) {
                WithBottomBar(screen, irPara) { tela(screen, vault, abrir) }
            } else {
                // Each pane consumes the safe-drawing inset on its inner edge, so its content is
                // not padded for insets on the edge it does not touch.
                Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                    // Lista à esquerda, com largura fixa.
                    Box(
                        Modifier.width(Panes.listWidthDp(cfg.screenWidthDp).dp).fillMaxHeight()
                            .consumeWindowInsets(WindowInsets.safeDrawing.only(WindowInsetsSides.End)),
                    ) {
                        // Opening from the list pane goes through abrirDaLista, while the detail
                        // pane uses abrir.
                        WithBottomBar(detalhe.list, irPara) { tela(detalhe.list, vault, abrirDaLista) }
                    }
                    VerticalDivider()
                    // Detalhe à direita, ocupando o resto da largura.
                    Box(
                        Modifier.weight(1f).fillMaxHeight()
                            .consumeWindowInsets(WindowInsets.safeDrawing.only(WindowInsetsSides.Start)),
                    ) {
                        val det = detalhe.detail
                        // With no detail screen, an EmptyState with the pane_pick text fills the
                        // pane.
                        if (det != null) tela(det, vault, abrir)
                        else EmptyState(R.drawable.tb_note, activity.getString(R.string.pane_pick), Modifier.fillMaxSize())
                    }
                }
            }
        }
    }
}
