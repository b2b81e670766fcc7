/*
 * Renders one Screen by delegating to TelaConteudo inside a SaveableStateProvider keyed by
 * encode(t). The constructor holds the callbacks and shared state given to every screen. Each call
 * supplies the screen, the vault to show and the navigation function.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import kotlinx.coroutines.CoroutineScope

/** Desenha cada tela da pilha, guardando o estado salvo de cada uma pela sua chave codificada. */
class TelaRenderer(
    private val estados: SaveableStateHolder,
    private val activity: MainActivity,
    private val gravar: (String) -> Unit,
    private val vault: Vault?,
    private val scope: CoroutineScope,
    private val voltar: () -> Unit,
    private val pagina: PageStyle,
    private val trocar: (String) -> Unit,
    private val lerQr: () -> Unit,
    private val removerEspaco: (String) -> Unit,
    private val espacoState: MutableState<Space>,
    private val buscaPedidaState: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        t: Screen,
        cofre: Vault,
        ir: (Screen) -> Unit,
    ) {
        // State saved inside the screen is kept in estados under this key, so it comes back when a
        // screen with the same encoding is shown again.
        estados.SaveableStateProvider(encode(t)) {
            // Both cofre, the non-null vault of this call, and the nullable vault field are passed
            // on.
            MainActivityOnCreateScreenContent(
                t,
                activity,
                cofre,
                ir,
                gravar,
                vault,
                scope,
                voltar,
                pagina,
                trocar,
                lerQr,
                removerEspaco,
                espacoState,
                buscaPedidaState,
            ).Content()
        }
    }
}
