/*
 * Deletes a space, first moving away from it if it is the current one. In that case another space
 * from Spaces.all becomes current through trocaPara, the Spaces screen is pushed and set as the
 * activity's telaAtual, and only then is the space removed on the IO dispatcher and rev incremented.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Remove o espaço `id`; se era o ativo, troca antes para outro e volta à tela de espaços. */
class RemoverEspaco(
    private val id: String,
    private val activity: MainActivity,
    private val pilha: SnapshotStateList<Screen>,
    private val espacoState: MutableState<Space>,
    private val boasVindasState: MutableState<Boolean>,
    private val vaultState: MutableState<Vault?>,
    private val estados: SaveableStateHolder,
    private val erroState: MutableState<String?>,
) {
    suspend fun run() {
        if (id == espacoState.value.id) {
            // With no other space to switch to, run returns here and nothing is removed.
            val outro = Spaces.all(activity).firstOrNull { it.id != id } ?: return
            trocaPara(activity, pilha, boasVindasState, vaultState, espacoState, estados, erroState, outro.id)
            pilha.add(Screen.Spaces)
            activity.telaAtual = pilha.last()
        }
        // This runs after the switch, so a current space is never deleted.
        withContext(Dispatchers.IO) { Spaces.remove(activity, id) }
        activity.rev.intValue++
    }
}
