/*
 * Click handlers of the entry actions menu. Each one closes the menu (acoesDe) first; rename,
 * move, release and delete then hand the entry to the state that opens their dialog, and the pin
 * toggles at once and reloads the list.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun renameEntryAction(entry: Entry, acoesDe: MutableState<Entry?>, renomearDe: MutableState<Entry?>): () -> Unit = {
    acoesDe.value = null
    renomearDe.value = entry
}

internal fun moveEntryAction(entry: Entry, acoesDe: MutableState<Entry?>, moverDe: MutableState<Entry?>): () -> Unit = {
    acoesDe.value = null
    moverDe.value = entry
}

internal fun releaseEntryAction(entry: Entry, acoesDe: MutableState<Entry?>, liberarDe: MutableState<Entry?>): () -> Unit = {
    acoesDe.value = null
    liberarDe.value = entry
}

internal fun deleteEntryAction(entry: Entry, acoesDe: MutableState<Entry?>, excluirDe: MutableState<Entry?>): () -> Unit = {
    acoesDe.value = null
    excluirDe.value = entry
}

/** Fixa ou desafixa [relPath] na Home deste cofre. */
internal fun togglePinAction(
    ctx: Context,
    vault: Vault,
    relPath: String,
    acoesDe: MutableState<Entry?>,
    recarga: MutableIntState,
): () -> Unit = {
    acoesDe.value = null
    Pins.toggle(ctx, vault.id, relPath)
    recarga.intValue++
}
