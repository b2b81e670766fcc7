/*
 * Follows a cloud space into a target, labelled with the localized cloud title.
 */
package br.com.ralvaza

import android.content.Context

internal suspend fun followSpace(context: Context, space: CloudSpace, target: FollowTarget) =
    CloudAutoSync.follow(context, space, target, context.getString(R.string.cloud_title))
