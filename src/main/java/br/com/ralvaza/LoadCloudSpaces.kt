/*
 * Thin suspending wrapper that fetches the cloud spaces through Cloud.spaces.
 */
package br.com.ralvaza

import android.content.Context

internal suspend fun loadCloudSpaces(context: Context) = Cloud.spaces(context)
