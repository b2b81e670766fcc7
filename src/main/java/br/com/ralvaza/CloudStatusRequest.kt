/*
 * Reads the cloud service status for the held context through Cloud.
 */
package br.com.ralvaza

import android.content.Context

internal class CloudStatusRequest(private val ctx: Context) {
    suspend operator fun invoke(): CloudServiceStatus = Cloud.status(ctx)
}
