/*
 * Makes one suspending Cloud.spaces call and reduces the listing to a yes-or-no answer.
 */
package br.com.ralvaza

import android.content.Context

/** True when the space listing is "ok" and holds a space with deleted_at == 0. */
internal suspend fun hasActiveSpace(context: Context): Boolean {
    val listing = Cloud.spaces(context)
    // A non-ok code returns false without scanning, and an empty list also gives false.
    return listing.code == "ok" && listing.spaces.any { it.deletedAt == 0L }
}
