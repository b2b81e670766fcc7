/*
 * Reads one of the app's strings during composition.
 */
package br.com.ralvaza

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun ralvazaString(id: Int): String = stringResource(id)
