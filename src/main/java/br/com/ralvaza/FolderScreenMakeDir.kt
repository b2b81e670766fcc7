/*
 * Creates a subfolder under rel, shows any failure as a long toast, and bumps recarga whether or
 * not creation succeeded.
 */
package br.com.ralvaza

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState

internal suspend fun makeDirNome(
    vault: Vault,
    ctx: Context,
    recarga: MutableIntState,
    rel: String,
    nome: String,
) {
    runCatching {
        vault.makeDir(join(rel, nome))
    }.onFailure {
        Toast.makeText(ctx, fileOpError(ctx, it), Toast.LENGTH_LONG).show()
    }
    recarga.intValue = recarga.intValue + 1
}
