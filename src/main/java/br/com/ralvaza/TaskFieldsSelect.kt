/*
 * Picks a priority in the task screen's priority menu: the menu closes, and a priority other than
 * the card's current one becomes an ActionRequest that saves it; picking the current one asks for
 * nothing (null).
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState

internal fun taskFieldsSelect(
    i: Int,
    card: TaskCard,
    onAction: (ActionRequest?) -> Unit,
    expandida: MutableState<Int>,
    vault: Vault,
    relBundle: String,
) {
    // -1: nenhum menu aberto.
    expandida.value = -1
    onAction(if (i == card.priority) null else ActionRequest(TaskFieldsPrioritySaveLambda(vault, relBundle, i)))
}
