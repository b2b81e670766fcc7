/*
 * Wraps a back callback in a composable lambda that draws BackAction.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composable

internal fun backActionContent(onBack: () -> Unit): @Composable () -> Unit = { BackAction(onBack) }
