/*
 * Wraps a call to saveEntry as a one-argument function. It holds the target cell, the open-editor
 * state, the vault, the reload counter and the context, so a caller supplies only the entered
 * string.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SaveEntryLambda (
    
	
	private val target: CellTarget,
	private val valueState: MutableState<CellTarget?>,
	private val vault: Vault,
	private val countState: MutableIntState,
	private val context: Context,
) : Function1<String, Unit> {
	operator override fun
    invoke(value: String) = saveEntry(target,valueState,vault,countState,context,value)
}
