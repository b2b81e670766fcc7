/*
 * Stateless rules for placeholder files: canRelease and gate guard a release or fetch, merge
 * builds the visible listing, and the two outcome mappers translate core result strings. Each
 * mapper checks its own codes before the shared fallback, so "not_in_cloud" means NotUploaded for
 * a release but Gone for a fetch.
 */
package br.com.ralvaza

/** Pure rules for on-demand cloud placeholders: when a release is allowed,
 *  whether a fetch may start, how remote-only names join the local list,
 *  and how core result codes map to screen outcomes. */
object CloudOnDemand {
    /** Only local, non-folder files above 10 MiB, with the on-demand setting
     *  on and the vault linked. */
    fun canRelease(settings: AppSettings, linked: Boolean, e: Entry, localSize: Long): Boolean =
        settings.onDemandLarge && linked && !e.cloud && !e.isDir && localSize > (10L shl 20)

    /**
     * Compared with strict greater-than in gate, so a fetch of exactly 50 MiB on a metered link
     * still goes ahead without asking.
     */
    const val METERED_ASK_BYTES = 50L shl 20   // 50 MiB on a metered link → ask first
    const val FREE_MARGIN_BYTES = 100L shl 20  // keep ≥100 MiB free after the fetch

    sealed interface Gate {
        data object Go : Gate
        data object NoSpace : Gate
        data object AskMetered : Gate
    }

    /** What to do before pulling [size] bytes, given the network ([metered])
     *  and the free space ([freeBytes], negative = unknown). */
    fun gate(size: Long, metered: Boolean, freeBytes: Long): Gate = when {
        // Space is checked before the metered rule and only when free space is known: a 30 MiB
        // fetch with 120 MiB free needs 130 MiB, so it gets NoSpace; a negative freeBytes skips
        // this check.
        freeBytes >= 0 && freeBytes < size + FREE_MARGIN_BYTES -> Gate.NoSpace
        metered && size > METERED_ASK_BYTES -> Gate.AskMetered
        else -> Gate.Go
    }

    /** The local list followed by the on-demand names, sorted naturally with
     *  folders first. An on-demand name that clashes (case-insensitively) with
     *  anything local is dropped: the local file wins. */
    fun merge(local: List<Entry>, remote: List<CloudRemoteEntry>): List<Entry> {
        // Lowercasing both sides makes the clash case-insensitive, so a remote "Notes.md" is
        // dropped when "notes.md" exists locally.
        val taken = local.mapTo(HashSet()) { it.name.lowercase() }
        val grafted = remote
            .filter { it.name.lowercase() !in taken }
            .sortedWith { a, b -> NaturalOrder.compare(a.name, b.name) }
            .map { Entry(it.name, it.dir, cloud = true, size = it.size) }
        // Local entries keep their given order; only the grafted cloud entries are sorted, and
        // they always follow every local one.
        return local + DisplayName.foldersFirst(grafted)
    }

    /** What a finished fetch or release means on the screen. [Open] = the
     *  file is already local, so the real thing opens; [Gone] = the note is
     *  missing or its name is invalid; [Local] = a local storage error;
     *  [Newer]/[Corrupt] are the known format reasons; the rest folds into
     *  [Other]. */
    enum class Outcome { Done, Open, Cancelled, Gone, NotLinked, Newer, Corrupt, Local, Changed, NotUploaded, Network, Other }

    /** Core fetch code → screen outcome. */
    fun fetchOutcome(code: String): Outcome = when (code) {
        "ok" -> Outcome.Done
        "already_local" -> Outcome.Open
        else -> common(code)
    }

    /** Core release code → screen outcome. Codes not specific to a release
     *  go through the shared mapping. */
    fun releaseOutcome(code: String): Outcome = when (code) {
        "ok", "not_local" -> Outcome.Done       // already a placeholder deletes nothing
        "changed" -> Outcome.Changed
        "not_in_cloud" -> Outcome.NotUploaded
        else -> common(code)
    }

    /**
     * Reached only for codes the calling mapper did not handle itself; any unrecognised code
     * becomes Other.
     */
    private fun common(code: String): Outcome = when (code) {
        "no_transport", "network" -> Outcome.Network
        "cancelled" -> Outcome.Cancelled
        "not_linked" -> Outcome.NotLinked
        "newer_format" -> Outcome.Newer
        "bad_envelope", "content_mismatch" -> Outcome.Corrupt
        "local_error" -> Outcome.Local
        "not_in_cloud", "bad_name" -> Outcome.Gone
        else -> Outcome.Other
    }
}
