/*
 * Thin suspending wrapper that passes the context straight to RecoveryWatch.arm, adding no logic
 * of its own.
 */
package br.com.ralvaza

import android.content.Context

/** Arms the recovery watch for this context. */
internal suspend fun armRecoveryWatch(context: Context) {
    RecoveryWatch.arm(context)
}
