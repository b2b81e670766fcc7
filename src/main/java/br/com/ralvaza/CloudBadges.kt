/*
 * Turns account, storage and folder sync state into pill badges, each a kind plus a tone, and
 * orders the first-folder choices. Every function is pure and independent; folder reads the
 * state's code and removal count through CloudLines.of, then falls back on waiting items and the
 * last good sync time.
 */
package br.com.ralvaza

/**
 * Pure derivations for the cloud pills: state in, badge out. The caller keeps every click,
 * dialog and string.
 */
object CloudBadges {
    /** What the account pill reads; no line at all shows as connected. */
    fun account(line: AccountLine?, beta: Boolean, serviceInBeta: Boolean): AccountBadge = when (line) {
        // Grace and Trial badges carry the line's until value; a Trial under beta reads FreeUntil,
        // toned Accent only when the service itself is in beta and Warn otherwise, while a Trial
        // outside beta reads TrialUntil in Accent.
        null -> AccountBadge(AccountBadgeKind.Connected, PillTone.Neutral)
        AccountLine.Awaiting -> AccountBadge(AccountBadgeKind.Awaiting, PillTone.Warn)
        is AccountLine.ReadOnly -> AccountBadge(AccountBadgeKind.ReadOnly, PillTone.Error)
        is AccountLine.Grace -> AccountBadge(AccountBadgeKind.Grace, PillTone.Warn, line.until)
        is AccountLine.Trial ->
            if (beta) AccountBadge(AccountBadgeKind.FreeUntil, if (serviceInBeta) PillTone.Accent else PillTone.Warn, line.until)
            else AccountBadge(AccountBadgeKind.TrialUntil, PillTone.Accent, line.until)
        AccountLine.Active -> AccountBadge(AccountBadgeKind.UpToDate, PillTone.Ok)
    }

    /** Used/quota as a 0..1 bar value; null with no quota, because there is then nothing to fill. */
    fun usage(totalBytes: Long, quotaBytes: Long): Float? =
        if (quotaBytes <= 0) null else (totalBytes.toDouble() / quotaBytes).coerceIn(0.0, 1.0).toFloat()

    /** The folder pill. Syncing wins over every other state. */
    fun folder(state: CloudSyncState, syncing: Boolean): FolderBadge {
        // Checked first so that a running sync hides any error or mass-removal state.
        if (syncing) return FolderBadge(FolderBadgeKind.Syncing, PillTone.Accent)
        // An empty code is read as OK, so a state never given a code still goes through the Ok
        // branch.
        return when (val line = CloudLines.of(state.code.ifEmpty { CloudCode.OK }, state.removalCount)) {
            is CloudLine.MassRemoval -> FolderBadge(FolderBadgeKind.WaitingYou, PillTone.Warn)
            is CloudLine.Action -> FolderBadge(FolderBadgeKind.Error, PillTone.Error)
            is CloudLine.Retry -> FolderBadge(FolderBadgeKind.Error, PillTone.Warn)
            CloudLine.Ok -> when {
                // Among Ok states, pending waiting items outrank a past success; a lastOk of 0 or
                // less means no recorded success and gives the neutral Waiting badge.
                state.waiting.isNotEmpty() -> FolderBadge(FolderBadgeKind.WaitingWifi, PillTone.Neutral)
                state.lastOk > 0 -> FolderBadge(FolderBadgeKind.UpToDate, PillTone.Ok)
                else -> FolderBadge(FolderBadgeKind.Waiting, PillTone.Neutral)
            }
        }
    }

    /**
     * What to offer when no folder is linked. An open link offers only following the cloud; a new
     * account without folders leads with syncing this folder, anywhere else following the cloud leads.
     */
    fun firstFolder(openLinked: Boolean, accountHasFolders: Boolean, flow: CloudFlow): FirstFolderOffer =
        if (openLinked) FirstFolderOffer(listOf(FirstFolderOption.FollowCloud))
        else FirstFolderOffer(
            if (!accountHasFolders && flow == CloudFlow.NewAccount) listOf(FirstFolderOption.SyncThis, FirstFolderOption.FollowCloud)
            else listOf(FirstFolderOption.FollowCloud, FirstFolderOption.SyncThis),
        )
}
