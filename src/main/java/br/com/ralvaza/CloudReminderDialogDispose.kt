/*
 * Ties the lifetime of the typed reminder text to the dialog.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState

/**
 * Clears the typed reminder text when the dialog leaves the composition.
 *
 * @param texto The text typed by the user.
 */
@Composable
internal fun CloudReminderDialogDispose(texto: MutableState<String>) {
    // The Unit key starts the effect once, so the text is wiped only on dispose, never on
    // recomposition.
    DisposableEffect(Unit) { onDispose { setReminderText(texto, "") } }
}
