/*
 * Declares the Kotlin side of a JNI binding: every function is an external static method whose
 * body lives in a native library that the object's initializer loads on first use of Native. Most
 * calls take the Long vault handle as their first argument, plus vault-relative paths. Secret and
 * note text go across as ByteArray. Results come back as a String, an Int, or nothing. Structured
 * inputs such as options, answers, ops and items travel as single Strings, several of them named
 * as JSON.
 */
package br.com.ralvaza

// The bridge to the native engine library. `vault` is the handle returned by
// [vaultOpen].
object Native {
    /**
     * A const val is inlined at compile time into every place that reads it, so changing it only
     * reaches code that is recompiled; apiVersion() is the separate value reported by the loaded
     * library.
     */
    const val API_VERSION = 27

    /**
     * Runs once, on the first access to Native; JNI resolves an external function only when it is
     * called, so the library has to be loaded here before any call below can succeed.
     */
    init {
        // The library is built per ABI and carries the ABI in its name; the
        // bare name is the fallback.
        val abi = android.os.Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
        // SUPPORTED_ABIS lists the device's ABIs in order of preference, so the first entry picks
        // the preferred build; on a device listing arm64-v8a first this tries
        // ralvaza_mobile_arm64-v8a, and an empty array falls back to the arm64-v8a name.
        try {
            System.loadLibrary("ralvaza_mobile_$abi")
        } catch (e: UnsatisfiedLinkError) {
            // If the bare name also fails, that UnsatisfiedLinkError leaves the initializer, so
            // this first use of Native throws and the object stays uninitialized for the rest of
            // the process.
            System.loadLibrary("ralvaza_mobile")
        }
    }

    // ─── Session ─────────────────────────────────────────────────────────

    @JvmStatic external fun init(fontsDir: String, pluginDir: String): Int
    @JvmStatic external fun apiVersion(): Int

    /**
     * The Long is opaque on this side: Kotlin only stores it and passes it back unchanged to the
     * calls that take a vault argument and finally to vaultClose.
     */
    @JvmStatic external fun vaultOpen(root: String): Long
    @JvmStatic external fun vaultClose(vault: Long)
    @JvmStatic external fun setEditing(vault: Long, relPath: String)

    // ─── The cloud account ───────────────────────────────────────────────

    @JvmStatic external fun cloudSetVault(vault: CloudVault)

    /**
     * Options arrive as one JSON string rather than typed parameters, so adding an option changes
     * no signature here.
     */
    @JvmStatic external fun cloudConfigure(optionsJson: String)

    @JvmStatic external fun cloudSetOnDemand(bytes: Long)

    @JvmStatic external fun cloudAccountState(): String

    /**
     * The phrase and recovery code cross as ByteArray rather than String, as do every passphrase,
     * password and secret text in this object; the outcome comes back as a String.
     */
    @JvmStatic
    external fun cloudInit(
        phrase: ByteArray, recoveryCode: ByteArray, termVersion: String,
    ): String

    @JvmStatic external fun cloudUnlock(phrase: ByteArray, recoveryCode: ByteArray): String

    @JvmStatic external fun cloudRecoveryStatus(): String

    @JvmStatic external fun cloudRecoveryBlock(): String

    @JvmStatic external fun cloudRecoveryAck(): String

    @JvmStatic external fun cloudRecoveryContinue(): String

    @JvmStatic
    external fun cloudRecoveryFinish(phrase: ByteArray, recoveryCode: ByteArray): String

    @JvmStatic external fun cloudRecoveryRequest(recoveryCode: ByteArray): String

    @JvmStatic external fun cloudRecoveryCancel(): String

    @JvmStatic external fun cloudCheckSecret(kind: String, text: ByteArray): String

    @JvmStatic external fun cloudCheckPhrase(phrase: ByteArray): String

    @JvmStatic external fun cloudActivate(
        code: String, phrase: ByteArray, deviceName: String,
    ): String

    @JvmStatic external fun cloudCancel()

    /**
     * The cloud calls from cloudSetVault to here take no vault handle; later ones are split
     * between those taking the handle, such as cloudSync and cloudRemoteEntries, and those taking
     * a directory String, such as cloudFolderState and cloudTrash.
     */
    @JvmStatic external fun cloudSpaces(): String

    @JvmStatic external fun cloudAccount(): String

    @JvmStatic external fun cloudAccountCode(): String

    /**
     * The time is supplied by the caller as a Long, as it is for cloudReminderDone.
     */
    @JvmStatic external fun cloudReminders(nowMs: Long): String

    @JvmStatic external fun cloudReminderDone(kind: String, ok: Boolean, nowMs: Long): String

    @JvmStatic external fun cloudStartTrial(
        installId: String, deviceName: String, subscribe: Boolean,
    ): String

    @JvmStatic external fun cloudStop(): String

    @JvmStatic external fun cloudStatus(): String

    @JvmStatic external fun cloudEventsAuth(): String

    @JvmStatic external fun cloudFolderState(dir: String): String

    @JvmStatic external fun cloudPreview(dir: String): String

    /**
     * Takes the vault handle together with keepPath, confirmRemovalKey and the metered flag; the
     * same keepPath and metered pair reappears on cloudCreate, and gitSync also takes a keepPath.
     */
    @JvmStatic external fun cloudSync(vault: Long, keepPath: String, confirmRemovalKey: String, metered: Boolean): String

    @JvmStatic external fun cloudRemoteEntries(vault: Long, relDir: String): String

    @JvmStatic external fun cloudTrash(dir: String): String

    @JvmStatic external fun cloudRestoreRemoved(vault: Long, removalKey: String): String

    @JvmStatic external fun cloudTrashRestore(vault: Long, itemsJson: String): String

    @JvmStatic external fun cloudFollow(
        spaceIdHex: String, dir: String, joinContent: Boolean, metered: Boolean,
    ): String

    @JvmStatic external fun cloudUnfollow(dir: String): String

    // ─── HTTP transport and pairing ──────────────────────────────────────

    @JvmStatic external fun cloudSetHttp(http: CloudHttp?)

    /**
     * cloudSetHttp above accepts null, so the transport can be cleared as well as set. The reply
     * calls name their target with a Long of their own rather than a vault handle, and take a
     * status code and headers as JSON.
     */
    @JvmStatic external fun cloudReplyStart(reply: Long, status: Int, headersJson: String)

    /**
     * The buffer and its length are separate arguments, so the array passed may be longer than
     * len; the Boolean result is the only thing returned per call.
     */
    @JvmStatic external fun cloudReplyAppend(reply: Long, buf: ByteArray, len: Int): Boolean

    @JvmStatic external fun cloudPairClaim(qr: String, deviceName: String): String

    @JvmStatic external fun cloudCreate(vault: Long, name: String, keepPath: String, metered: Boolean): String
    @JvmStatic external fun cloudRelease(vault: Long, relPath: String): String
    @JvmStatic external fun cloudFetch(vault: Long, relPath: String): String

    // ─── Note I/O ────────────────────────────────────────────────────────

    @JvmStatic external fun noteRead(vault: Long, relPath: String): String
    /**
     * Returns nothing, so there is no result for the caller to check; noteWriteBase takes the same
     * text and meta plus a nullable base array and returns a String.
     */
    @JvmStatic external fun noteWrite(vault: Long, relPath: String, text: ByteArray, meta: String)

    @JvmStatic external fun noteWriteBase(vault: Long, relPath: String, text: ByteArray, base: ByteArray?, meta: String): String

    @JvmStatic external fun noteAppend(vault: Long, relPath: String, text: ByteArray)

    /**
     * Both secure calls take the passphrase as bytes alongside the path; secureWrite returns a
     * String, unlike noteWrite.
     */
    @JvmStatic external fun secureRead(vault: Long, relPath: String, passphrase: ByteArray): String
    @JvmStatic external fun secureWrite(vault: Long, relPath: String, text: ByteArray, passphrase: ByteArray): String

    @JvmStatic external fun noteHtml(vault: Long, relPath: String, options: String): String
    @JvmStatic external fun noteConnections(vault: Long, relPath: String): String
    @JvmStatic external fun backlinks(vault: Long, relPath: String): String
    @JvmStatic external fun linkHeadings(vault: Long, fromRel: String, target: String): String

    @JvmStatic external fun canvas(vault: Long, relPath: String): String

    @JvmStatic external fun notebookHtml(vault: Long, relBundle: String, options: String): String

    @JvmStatic external fun codeHtml(vault: Long, relPath: String, options: String): String

    @JvmStatic external fun textHtml(vault: Long, relPath: String, text: ByteArray, options: String): String

    /**
     * Takes only a file name and no vault handle.
     */
    @JvmStatic external fun fileLanguage(fileName: String): String

    /**
     * Works on three in-memory byte arrays and takes no vault handle, returning its outcome as a
     * String.
     */
    @JvmStatic external fun textMerge3(
        base: ByteArray, mine: ByteArray, theirs: ByteArray,
    ): String

    @JvmStatic external fun htmlToMarkdown(html: ByteArray): String

    @JvmStatic external fun recordFiles(vault: Long, relBundle: String, key: String): String

    // ─── Tables ──────────────────────────────────────────────────────────

    @JvmStatic external fun tableOpen(vault: Long, relBundle: String): String
    /** `passphrase` may be null to leave hidden cells unrevealed. */
    @JvmStatic external fun tableReveal(vault: Long, relBundle: String, rowId: String, colId: String, passphrase: ByteArray?): String
    @JvmStatic external fun tableAddRow(vault: Long, relBundle: String): String
    /**
     * Returns an Int, like the other cell, task and path edits here, while the table reads return
     * Strings.
     */
    @JvmStatic external fun tableSet(vault: Long, relBundle: String, rowId: String, colId: String, text: ByteArray): Int
    @JvmStatic external fun tableDelimited(vault: Long, relPath: String, maxRows: Int): String

    @JvmStatic external fun setDailyFolder(vault: Long, folder: String): String

    @JvmStatic external fun dailyNote(vault: Long, isoDate: String): String

    @JvmStatic external fun dailyNeighbors(vault: Long, relPath: String): String

    @JvmStatic external fun dailyMonth(vault: Long, yearMonth: String): String

    @JvmStatic external fun templates(vault: Long): String
    @JvmStatic external fun templateFields(vault: Long, key: String, title: String, bodyOnly: Boolean): String
    @JvmStatic external fun noteFromTemplate(vault: Long, key: String, relPath: String, title: String, answers: String)
    @JvmStatic external fun noteApplyTemplate(vault: Long, key: String, relPath: String, answers: String)

    @JvmStatic external fun searchFiltered(vault: Long, query: String, filters: String, limit: Int): String

    @JvmStatic external fun search(vault: Long, query: String, limit: Int): String

    /**
     * view is nullable and maxRows caps the rows requested; tableDelimited takes the same kind of
     * cap.
     */
    @JvmStatic external fun baseQuery(vault: Long, relBase: String, view: String?, maxRows: Int): String
    @JvmStatic external fun baseSetCell(vault: Long, relNote: String, field: String, value: String)
    @JvmStatic external fun tagTree(vault: Long): String
    /**
     * Takes no arguments at all.
     */
    @JvmStatic external fun tagPattern(): String
    @JvmStatic external fun tagNotes(vault: Long, tag: String): String
    @JvmStatic external fun listDir(vault: Long, relDir: String): String
    @JvmStatic external fun makeDir(vault: Long, relDir: String): Int
    @JvmStatic external fun captureFile(vault: Long, srcPath: String, fileName: String): String
    @JvmStatic external fun attachFile(vault: Long, noteRel: String, srcPath: String, fileName: String): String

    // ─── Trash and paths ─────────────────────────────────────────────────

    @JvmStatic external fun trashList(vault: Long, trashDir: String): String?
    @JvmStatic external fun trashRestore(vault: Long, trashDir: String, id: String): String?
    @JvmStatic external fun trashPurge(vault: Long, trashDir: String, id: String, beforeEpochMs: Long): Int

    /**
     * trashList and trashRestore above are declared String?, so a native null reaches Kotlin as
     * null and callers must handle it. pathTrash returns a String and needs the trash directory,
     * while pathDelete takes only the path and returns an Int.
     */
    @JvmStatic external fun pathTrash(vault: Long, relPath: String, trashDir: String): String
    @JvmStatic external fun pathDelete(vault: Long, relPath: String): Int

    // ─── Reminders and tasks ─────────────────────────────────────────────

    @JvmStatic external fun reminders(vault: Long, nowIso: String, notifiedJson: String, aheadDays: Int): String

    @JvmStatic external fun openTasks(vault: Long, todayIso: String, limit: Int): String
    /**
     * Takes raw text bytes and a date string, with no vault handle.
     */
    @JvmStatic external fun pinDue(text: ByteArray, todayIso: String): String

    /**
     * The line argument is an Int position inside the note at relPath.
     */
    @JvmStatic external fun taskToggle(vault: Long, relPath: String, line: Int): Int

    /**
     * Board and task calls address a bundle by relBundle, and tasks inside it by Int id; taskCheck
     * and taskChecklistEdit add an Int item index within that task.
     */
    @JvmStatic external fun board(vault: Long, relBundle: String): String
    @JvmStatic external fun boardCreate(vault: Long, relBundle: String, columnsJson: String): Int
    @JvmStatic external fun taskCreate(vault: Long, relBundle: String, title: String, status: Int): Int
    @JvmStatic external fun taskSetStatus(vault: Long, relBundle: String, id: Int, status: Int): Int
    @JvmStatic external fun taskSetDue(vault: Long, relBundle: String, id: Int, isoDate: String): Int
    @JvmStatic external fun taskSetPriority(vault: Long, relBundle: String, id: Int, priority: Int): Int
    @JvmStatic external fun taskSetRecurrence(vault: Long, relBundle: String, id: Int, rule: String): Int
    @JvmStatic external fun taskRename(vault: Long, relBundle: String, id: Int, title: String): Int
    @JvmStatic external fun taskDelete(vault: Long, relBundle: String, id: Int): Int
    @JvmStatic external fun taskArchive(vault: Long, relBundle: String, id: Int, archived: Boolean): Int
    @JvmStatic external fun taskCheck(vault: Long, relBundle: String, id: Int, item: Int, done: Boolean): Int
    @JvmStatic external fun taskChecklistEdit(vault: Long, relBundle: String, id: Int, item: Int, text: String): Int

    // ─── Flashcards ──────────────────────────────────────────────────────

    @JvmStatic external fun flashDue(vault: Long, nowIso: String, limit: Int, preferPortuguese: Boolean): String
    @JvmStatic external fun flashIntervals(
        vault: Long, relNote: String, cardId: String, nowIso: String, preferPortuguese: Boolean,
    ): String
    /**
     * grade is passed as an Int and the result is an Int, while flashDue and flashIntervals return
     * Strings.
     */
    @JvmStatic external fun flashAnswer(
        vault: Long, relNote: String, cardId: String, grade: Int, nowIso: String,
        replica: String, preferPortuguese: Boolean,
    ): Int

    // ─── Capture ─────────────────────────────────────────────────────────

    @JvmStatic external fun capture(vault: Long, text: ByteArray)

    @JvmStatic external fun qrUnseal(blob: String, host: String, password: ByteArray): String
    /**
     * Declared String?, so a native null arrives as null.
     */
    @JvmStatic external fun noteProps(vault: Long, relPath: String): String?
    @JvmStatic external fun notePropsApply(vault: Long, relPath: String, ops: String)

    @JvmStatic external fun pathRename(vault: Long, fromRel: String, toRel: String): Int

    // ─── Git ─────────────────────────────────────────────────────────────

    @JvmStatic external fun gitInfo(vault: Long): String
    /**
     * gitInfoAt, gitSetAuthorAt and gitClone take a directory path instead of a vault handle; the
     * other git calls take the handle.
     */
    @JvmStatic external fun gitInfoAt(dir: String): String
    @JvmStatic external fun gitSync(vault: Long, user: String, token: String, saveMessage: String, mergeMessage: String, sideLabel: String, keepPath: String): String
    @JvmStatic external fun gitClone(url: String, destDir: String, user: String, token: String): String
    @JvmStatic external fun gitSetAuthor(vault: Long, name: String, email: String): Int
    @JvmStatic external fun gitSetAuthorAt(dir: String, name: String, email: String): Int
    @JvmStatic external fun gitConnect(vault: Long, url: String, user: String, token: String): String
}
