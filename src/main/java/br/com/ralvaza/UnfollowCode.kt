/*
 * Unfollows a local space's directory and returns the string from Cloud.unfollow.
 */
package br.com.ralvaza

import android.content.Context

internal suspend fun unfollowCode(context: Context, local: Space): String {
    val dir = Spaces.dir(context, local.id)
    return Cloud.unfollow(context, dir)
}
