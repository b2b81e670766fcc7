/*
 * Turns JSON response strings from the bridge into typed result objects, with one public parser
 * for each response shape. Every parser first passes the text through obj. When parsing fails, obj
 * returns an object whose only field is code "internal", so callers always get a result carrying a
 * code instead of an exception. Missing fields fall back to org.json's opt defaults (empty string,
 * 0, false), and a few fields get explicit defaults. Shared helpers read the code, status, string
 * arrays, removal blocks and recovery snapshots, so every response treats those parts the same
 * way. restoreItems works in the other direction and builds a request body from trash entries.
 */
package br.com.ralvaza

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridge response parsing. A failed parse maps to an `internal` code instead of an exception.
 */
object CloudJson {

    /**
     * JSONObject's constructor throws on malformed text or on text that is not an object, such as
     * a bare array. runCatching turns both cases into {"code":"internal"}, so the parsers below
     * never have to handle a parse error.
     */
    private fun obj(json: String): JSONObject =
        runCatching { JSONObject(json) }.getOrElse { JSONObject().put("code", "internal") }

    /**
     * An absent or empty code also reads as "internal". For example, "{}" and unparseable text
     * give the same code, so callers only need to check for one failure value.
     */
    private fun code(root: JSONObject): String = root.optString("code").ifEmpty { "internal" }

    /**
     * A missing state reaches CloudAccountStatus.of as an empty string, not null.
     */
    private fun status(root: JSONObject): CloudAccountStatus =
        CloudAccountStatus.of(root.optString("state"))

    /**
     * A null array gives an empty list. Otherwise each element is read with optString, so the list
     * always has the same length as the array.
     */
    private fun strings(array: JSONArray?): List<String> =
        if (array == null) emptyList() else List(array.length()) { array.optString(it) }

    /**
     * Returns null when the block is absent, so callers can tell "no removal reported" apart from
     * a removal whose counts are zero.
     */
    private fun removal(o: JSONObject?): CloudRemoval? =
        o?.let {
            CloudRemoval(
                key = it.optString("key"),
                count = it.optInt("count"),
                threshold = it.optInt("threshold"),
                sample = strings(it.optJSONArray("sample")),
            )
        }

    /**
     * Useful for responses where only the outcome code matters.
     */
    fun code(json: String): String = code(obj(json))

    fun step(json: String): CloudStep {
        val root = obj(json)
        // retryAfter is -1 when the key is absent. Because optLong also falls back to -1 for a
        // value that is not numeric, -1 covers both cases. For example, {"retryAfter":30} gives 30
        // and {} gives -1. A missing trialEndsAt reads as 0.
        return CloudStep(
            code = code(root),
            state = status(root),
            retryAfter = if (root.has("retryAfter")) root.optLong("retryAfter", -1L) else -1L,
            detail = root.optString("detail"),
            trialEndsAt = root.optLong("trialEndsAt"),
        )
    }

    /** `null` unless both ok and all three credentials are present. */
    fun eventsAuth(json: String): CloudEventsClient.Config? {
        val root = obj(json)
        // Any code other than ok gives null, including the "internal" code produced by a failed
        // parse.
        if (code(root) != "ok") return null
        val server = root.optString("server")
        val token = root.optString("token")
        val client = root.optString("client")
        // Server, token and client are required, and an empty string counts as absent. Channel may
        // be empty and is passed through as it is.
        if (server.isEmpty() || token.isEmpty() || client.isEmpty()) return null
        return CloudEventsClient.Config(server, token, client, root.optString("channel"))
    }

    fun accountState(json: String): CloudAccountState {
        val root = obj(json)
        // Fields that are missing come back as empty strings, and hasAccountCode comes back as
        // false. Callers have to check the code to tell a real account apart from a failed
        // response.
        return CloudAccountState(
            code = code(root),
            state = status(root),
            accountId = root.optString("accountId"),
            deviceId = root.optString("deviceId"),
            deviceName = root.optString("deviceName"),
            server = root.optString("server"),
            hasAccountCode = root.optBoolean("hasAccountCode"),
        )
    }

    fun accountCode(json: String): CloudAccountCode {
        val root = obj(json)
        // accountCode is empty whenever the response carries none, including on failure.
        return CloudAccountCode(code = code(root), accountCode = root.optString("accountCode"))
    }

    fun account(json: String): CloudAccountInfo {
        val root = obj(json)
        // autoFreed stays null unless the response has an object under that key. Its three numbers
        // default to 0 on their own.
        val freed = root.optJSONObject("autoFreed")?.let {
            CloudAutoFreed(
                at = it.optLong("at"),
                versions = it.optLong("versions"),
                bytes = it.optLong("bytes"),
            )
        }
        // Nested recovery snapshots go through the same recoveryInfo used by recoveryBlock, so
        // both read the block identically.
        val recovery = root.optJSONObject("recovery")?.let(::recoveryInfo)
        // renews is the only string here with a non-empty default: "unknown" replaces a missing or
        // empty value. Timestamps and byte counts that are absent read as 0.
        return CloudAccountInfo(
            code = code(root),
            state = status(root),
            accountState = root.optString("accountState"),
            plan = root.optString("plan"),
            provider = root.optString("provider"),
            paidUntil = root.optLong("paidUntil"),
            trialEndsAt = root.optLong("trialEndsAt"),
            renews = root.optString("renews").ifEmpty { "unknown" },
            awaitingPayment = root.optBoolean("awaitingPayment"),
            quotaBytes = root.optLong("quotaBytes"),
            totalBytes = root.optLong("totalBytes"),
            versionsBytes = root.optLong("versionsBytes"),
            autoFreed = freed,
            purgeAt = root.optLong("purgeAt"),
            graceUntil = root.optLong("graceUntil"),
            generation = root.optLong("generation"),
            thisDeviceState = root.optString("thisDeviceState"),
            beta = root.optBoolean("beta"),
            betaStage = root.optInt("betaStage"),
            revokedBy = root.optString("revokedBy"),
            recovery = recovery,
        )
    }

    /**
     * event defaults to "none" when it is missing or empty. Missing timestamps read as 0 and
     * missing flags read as false.
     */
    fun recoveryInfo(r: JSONObject): CloudRecoveryInfo =
        CloudRecoveryInfo(
            event = r.optString("event").ifEmpty { "none" },
            present = r.optBoolean("present"),
            thisDevice = r.optBoolean("thisDevice"),
            blocked = r.optBoolean("blocked"),
            requestedAt = r.optLong("requestedAt"),
            executeAt = r.optLong("executeAt"),
            blockedAt = r.optLong("blockedAt"),
            enteredAt = r.optLong("enteredAt"),
            acknowledged = r.optBoolean("acknowledged"),
        )

    fun recovery(json: String): CloudRecoveryState {
        val root = obj(json)
        // retryAfter follows the same -1 rule as step. The stage string, which may be empty, is
        // passed to RecoveryStage.of.
        return CloudRecoveryState(
            code = code(root),
            state = status(root),
            stage = RecoveryStage.of(root.optString("stage")),
            requestedAt = root.optLong("requestedAt"),
            executeAt = root.optLong("executeAt"),
            blockedAt = root.optLong("blockedAt"),
            hasKey = root.optBoolean("hasKey"),
            retryAfter = if (root.has("retryAfter")) root.optLong("retryAfter", -1L) else -1L,
            detail = root.optString("detail"),
        )
    }

    /** The code together with the response's recovery snapshot, if any. */
    fun recoveryBlock(json: String): Pair<String, CloudRecoveryInfo?> {
        val root = obj(json)
        // The snapshot is null when the response has no recovery object. The code is returned
        // either way.
        return code(root) to root.optJSONObject("recovery")?.let(::recoveryInfo)
    }

    fun spaces(json: String): CloudSpaces {
        val root = obj(json)
        // A missing or non-array spaces field gives an empty list instead of failing.
        val arr = root.optJSONArray("spaces") ?: JSONArray()
        // Elements that are not objects are skipped, so the result can be shorter than the array.
        // For example, [{"id":"a"}, 5] yields one space.
        val list = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            CloudSpace(
                id = o.optString("id"),
                name = o.optString("name"),
                followed = o.optBoolean("followed"),
                deletedAt = o.optLong("deletedAt"),
            )
        }
        return CloudSpaces(code = code(root), spaces = list)
    }

    fun sync(json: String): CloudSyncResult {
        val root = obj(json)
        // Lists and the removal block go through the shared helpers, so absent arrays become empty
        // lists and an absent removal becomes null.
        return CloudSyncResult(
            code = code(root),
            incoming = root.optInt("incoming"),
            conflicts = strings(root.optJSONArray("conflicts")),
            deferred = root.optBoolean("deferred"),
            removal = removal(root.optJSONObject("removal")),
            detail = root.optString("detail"),
            waitingUnmetered = strings(root.optJSONArray("waitingUnmetered")),
            onDemand = strings(root.optJSONArray("onDemand")),
            anomalies = anomalies(root.optJSONArray("anomalies")),
        )
    }

    /**
     * Like spaces, this skips elements that are not objects. A null array gives an empty list.
     */
    fun anomalies(a: JSONArray?): List<CloudAnomaly> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { i ->
            val o = a.optJSONObject(i) ?: return@mapNotNull null
            CloudAnomaly(
                code = o.optString("code"),
                count = o.optInt("count"),
                notify = o.optBoolean("notify"),
                value = o.optLong("value"),
                paths = strings(o.optJSONArray("paths")),
            )
        }

    fun status(json: String): CloudServiceStatus {
        val root = obj(json)
        // Version and phase fields are plain strings, empty when absent. recommendedBy and
        // betaEndsAt read as 0 when missing.
        return CloudServiceStatus(
            code = code(root),
            phase = root.optString("phase"),
            betaEndsAt = root.optLong("betaEndsAt"),
            update = root.optString("update"),
            minVersion = root.optString("minVersion"),
            recommendedVersion = root.optString("recommendedVersion"),
            recommendedBy = root.optLong("recommendedBy"),
            trial = root.optString("trial"),
            subscribe = root.optString("subscribe"),
        )
    }

    fun remoteEntries(json: String): CloudRemoteList {
        val root = obj(json)
        val arr = root.optJSONArray("entries") ?: JSONArray()
        val list = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries with an empty name or a name containing '/' are dropped, so every kept name
            // is a single path segment. For example, "notes.md" is kept, while "a/b" and "" are
            // skipped.
            val name = o.optString("name").takeIf { it.isNotEmpty() && !it.contains('/') } ?: return@mapNotNull null
            CloudRemoteEntry(name = name, dir = o.optBoolean("dir"), size = o.optLong("size"))
        }
        return CloudRemoteList(code = code(root), entries = list)
    }

    fun file(json: String): CloudFileResult {
        val root = obj(json)
        // size reads as 0 when absent, including on failure.
        return CloudFileResult(code = code(root), size = root.optLong("size"))
    }

    fun phrase(json: String): CloudPhraseStrength {
        val root = obj(json)
        // Any failed or non-ok response is reported as too_weak with score 0, so a bridge error
        // never looks like an acceptable phrase.
        if (code(root) != "ok") return CloudPhraseStrength(verdict = "too_weak", score = 0)
        // On success, a missing or empty verdict still becomes too_weak, and minChars falls back
        // to 12 when the field is missing.
        return CloudPhraseStrength(
            verdict = root.optString("verdict").ifEmpty { "too_weak" },
            score = root.optInt("score"),
            minChars = root.optInt("minChars", 12),
        )
    }

    fun folderState(json: String): CloudFolderState {
        val root = obj(json)
        // Missing fields give linked false, thisAccount false and lastOkAt 0. Conflicts and
        // removal use the shared helpers.
        return CloudFolderState(
            code = code(root),
            linked = root.optBoolean("linked"),
            spaceId = root.optString("spaceId"),
            thisAccount = root.optBoolean("thisAccount"),
            lastOkAt = root.optLong("lastOkAt"),
            lastCode = root.optString("lastCode"),
            conflicts = strings(root.optJSONArray("conflicts")),
            removal = removal(root.optJSONObject("removal")),
        )
    }

    fun trash(json: String): CloudTrash {
        val root = obj(json)
        // A missing files array gives an empty list, and elements that are not objects are
        // skipped.
        val arr = root.optJSONArray("files") ?: JSONArray()
        val files = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // The JSON key "when" is stored as whenAt. The pair of path and commit is what
            // restoreItems sends back later.
            CloudTrashFile(
                path = o.optString("path"),
                commit = o.optString("commit"),
                whenAt = o.optLong("when"),
                device = o.optString("device"),
                size = o.optLong("size"),
                pointer = o.optBoolean("pointer"),
            )
        }
        return CloudTrash(code = code(root), files = files)
    }

    /** A JSON array of path/commit pairs for a chosen set of trash entries. */
    fun restoreItems(files: List<CloudTrashFile>): String =
        JSONArray().apply {
            // Only path and commit are written, in the order of the input list. An empty list
            // produces "[]".
            files.forEach { put(JSONObject().put("path", it.path).put("commit", it.commit)) }
        }.toString()

    fun reminders(json: String): CloudReminderDue {
        val root = obj(json)
        // Every flag defaults to false and phraseChangedElsewhereAt defaults to 0, so a failed
        // response reports nothing as due.
        return CloudReminderDue(
            code = code(root),
            phraseDue = root.optBoolean("phraseDue"),
            recoveryDue = root.optBoolean("recoveryDue"),
            hasRecovery = root.optBoolean("hasRecovery"),
            phraseChangedElsewhereAt = root.optLong("phraseChangedElsewhereAt"),
        )
    }

    fun preview(json: String): CloudPreview {
        val root = obj(json)
        // Counts default to 0 and manyFiles defaults to false when absent.
        return CloudPreview(
            code = code(root),
            files = root.optInt("files"),
            bytes = root.optLong("bytes"),
            skippedFiles = root.optInt("skippedFiles"),
            manyFiles = root.optBoolean("manyFiles"),
        )
    }

    /** The sync result together with the created space's id. */
    fun created(json: String): Pair<CloudSyncResult, String> =
        sync(json) to obj(json).optString("spaceId")

    fun undoRemoval(json: String): CloudUndoRemoval {
        val root = obj(json)
        // restored reads as 0 when missing. pending and failed are empty lists when their arrays
        // are absent.
        return CloudUndoRemoval(
            code = code(root),
            restored = root.optInt("restored"),
            pending = strings(root.optJSONArray("pending")),
            failed = strings(root.optJSONArray("failed")),
        )
    }

    fun restore(json: String): CloudRestore {
        val root = obj(json)
        // Both lists use the strings helper, so a failed response gives the code "internal" with
        // empty restored and failed lists.
        return CloudRestore(
            code = code(root),
            restored = strings(root.optJSONArray("restored")),
            failed = strings(root.optJSONArray("failed")),
        )
    }
}
