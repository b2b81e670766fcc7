/*
 * The metered function holds the decision rule, and meteredNow feeds it the active network's
 * NOT_METERED capability.
 */
package br.com.ralvaza

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

// هل الشبكة الحالية متروبة؟ — NET_CAPABILITY_NOT_METERED من ConnectivityManager.
// عدم الوضوح يُعدّ متروبة.
object CloudNet {
    /**
     * A null, from a missing service, no active network or no capabilities, and a false both give
     * true. Only true gives false.
     */
    fun metered(notMetered: Boolean?): Boolean =
        notMetered != true

    fun meteredNow(ctx: Context): Boolean =
        metered(
            ctx.getSystemService(ConnectivityManager::class.java)
                ?.let { it.getNetworkCapabilities(it.activeNetwork) }
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        )
}
