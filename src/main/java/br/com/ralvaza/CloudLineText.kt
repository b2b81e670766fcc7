/*
 * Turns a CloudLine into the one-line text the cloud screens show; a cancelled operation has
 * nothing to say, like CloudErrors maps it to no error.
 */
package br.com.ralvaza

import android.content.Context

/** O texto de uma linha de resultado; null quando não há o que dizer. */
internal fun cloudLineText(ctx: Context, line: CloudLine): String? = when (line) {
    CloudLine.Ok -> ctx.getString(R.string.cloud_line_ok)
    is CloudLine.MassRemoval -> ctx.getString(R.string.cloud_line_removal)
    is CloudLine.Retry -> if (line.code == CloudCode.CANCELLED) null else ctx.getString(R.string.cloud_line_retry)
    is CloudLine.Action -> when (line.kind) {
        CloudLine.Kind.ReadOnly -> ctx.getString(R.string.cloud_line_read_only)
        CloudLine.Kind.Proof -> ctx.getString(R.string.cloud_line_proof)
        CloudLine.Kind.Quota -> ctx.getString(R.string.cloud_line_quota)
        CloudLine.Kind.SpaceLimit -> ctx.getString(R.string.cloud_space_limit)
        CloudLine.Kind.Revoked -> ctx.getString(R.string.cloud_line_revoked)
        CloudLine.Kind.NoAccount -> ctx.getString(R.string.cloud_line_no_account)
        CloudLine.Kind.SpaceDeleted -> ctx.getString(R.string.cloud_line_space_deleted)
        CloudLine.Kind.OldClient -> ctx.getString(R.string.cloud_line_old_client)
        CloudLine.Kind.Other -> ctx.getString(R.string.cloud_err_generic)
    }
}
