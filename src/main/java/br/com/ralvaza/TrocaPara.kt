/*
 * Switches the app to another space: closes the open vault, makes the space current, drops the
 * screens and their saved state, and opens the new vault at its Home. While the new vault opens
 * the vault state is null, so the main area shows loading; an open failure lands in the error
 * state.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Troca para o espaço [id] e abre o cofre dele na Home. */
internal suspend fun trocaPara(
    activity: MainActivity,
    pilha: SnapshotStateList<Screen>,
    boasVindas: MutableState<Boolean>,
    vaultState: MutableState<Vault?>,
    espacoState: MutableState<Space>,
    estados: SaveableStateHolder,
    erroState: MutableState<String?>,
    id: String,
) = troca(activity, pilha, boasVindas, vaultState, { espacoState.value = it }, estados, erroState, id)

private suspend fun troca(
    activity: MainActivity,
    pilha: SnapshotStateList<Screen>,
    boasVindas: MutableState<Boolean>,
    vaultState: MutableState<Vault?>,
    poeEspaco: (Space) -> Unit,
    estados: SaveableStateHolder,
    erroState: MutableState<String?>,
    id: String,
) {
    // O cofre antigo sai de cena antes de fechar, para nenhuma tela usá-lo fechado.
    val antigo = vaultState.value
    vaultState.value = null
    activity.vault = null
    runCatching { antigo?.close() }

    Spaces.setCurrent(activity, id)
    val espaco = Spaces.current(activity)
    poeEspaco(espaco)
    // The saved state of the old space's screens means nothing in the new one.
    pilha.forEach { estados.removeState(encode(it)) }
    pilha.clear()
    pilha.add(Screen.Folder(""))
    activity.telaAtual = pilha.last()
    boasVindas.value = false

    val cofre = runCatching { Vault.open(activity, espaco) }.getOrElse {
        erroState.value = it.message
        return
    }
    erroState.value = null
    vaultState.value = cofre
    activity.vault = cofre
    activity.rev.intValue++
}
