/*
 * Suspending wrapper that forwards the screen stack, welcome flag, vault, space, saveable-state
 * holder, error slot and target path to MainActivity.trocaPara.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Corpo da corrotina de troca: repassa o estado da tela e o destino [novoCaminho] a trocaPara.
 */
internal suspend fun trocarTela(
    activity: MainActivity,
    telas: SnapshotStateList<Screen>,
    mostrarBoasVindas: MutableState<Boolean>,
    vault: MutableState<Vault?>,
    space: MutableState<Space>,
    estadoSaveable: SaveableStateHolder,
    erroCofre: MutableState<String?>,
    novoCaminho: String,
) {
    // Arguments pass through unchanged, as the same state objects the caller holds.
    trocaPara(activity, telas, mostrarBoasVindas, vault, space, estadoSaveable, erroCofre, novoCaminho)
}
