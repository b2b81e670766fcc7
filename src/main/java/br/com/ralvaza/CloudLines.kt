/*
 * Maps a raw result code string to a CloudLine and groups related codes under one Kind. Retry and
 * Action keep the original code, so callers can still tell codes in the same group apart.
 */
package br.com.ralvaza

// يحوّل رمز النتيجة إلى CloudLine. أي رمز مجهول يؤول إلى Action(Other).
object CloudLines {
    /**
     * Only mass_removal reads removalCount, and every other code ignores it. Matching is exact and
     * case-sensitive, so "OK" becomes Action(Other, "OK"). Examples: of("busy") gives
     * Retry("busy"), of("mass_removal", 12) gives MassRemoval(12), and of("deferred") gives Ok,
     * the same as of("ok").
     */
    fun of(code: String, removalCount: Int = 0): CloudLine = when (code) {
        "ok", "deferred" -> CloudLine.Ok
        "mass_removal" -> CloudLine.MassRemoval(removalCount)

        "conflict", "busy", "rate_limited", "no_transport", "cancelled", "internal", "network" ->
            CloudLine.Retry(code)

        "quota_exceeded", "pack_too_large", "file_too_large" ->
            CloudLine.Action(CloudLine.Kind.Quota, code)
        "space_limit" ->
            CloudLine.Action(CloudLine.Kind.SpaceLimit, code)
        "forbidden", "read_only" ->
            CloudLine.Action(CloudLine.Kind.ReadOnly, code)
        "client_too_old" ->
            CloudLine.Action(CloudLine.Kind.OldClient, code)

        "unauthorized" ->
            CloudLine.Action(CloudLine.Kind.Revoked, code)
        "needs_proof" ->
            CloudLine.Action(CloudLine.Kind.Proof, code)

        "space_deleted", "not_found" ->
            CloudLine.Action(CloudLine.Kind.SpaceDeleted, code)
        "no_account", "no_vault", "other_account" ->
            CloudLine.Action(CloudLine.Kind.NoAccount, code)

        else -> CloudLine.Action(CloudLine.Kind.Other, code)
    }
}
