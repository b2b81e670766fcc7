/*
 * Publishes whether the account's token is lost, checked off the main thread.
 */
package br.com.ralvaza

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Boolean>.checkTokenLost(
    ctx: Context,
    conta: GitAccount?,
) {
    // With no account there is no token to check, so report false without I/O.
    if (conta == null) {
        value = false
        return
    }
    value = withContext(Dispatchers.IO) { Accounts.tokenLost(ctx, conta) }
}
