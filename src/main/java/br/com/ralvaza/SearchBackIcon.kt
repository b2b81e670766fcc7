/*
 * Draws the back button of the search bar by rendering BackAction with the given onBack callback.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composable

@Composable
internal fun SearchBackIcon(onBack: () -> Unit) {
    BackAction(onBack)
}
