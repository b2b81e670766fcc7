/*
 * Packages the scope, states, context, vault, space id, callbacks and reload counter into a (String)
 * -> Unit that forwards everything to onNameConfirmed.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CreateCloudFolderAction(
    private val scope: CoroutineScope,
    private val ocupado: MutableState<Boolean>,
    private val criar: MutableState<Boolean>,
    private val context: Context,
    private val vault: Vault,
    private val currentSpaceId: String,
    private val onDone: () -> Unit,
    private val aviso: MutableState<String>,
    private val reload: MutableIntState,
) : (String) -> Unit {
    /**
     * The received nome goes last, after the nine captured values in constructor order.
     */
    override fun invoke(nome: String) = onNameConfirmed(
        scope, ocupado, criar, context, vault,
        currentSpaceId, onDone, aviso, reload, nome,
    )
}
