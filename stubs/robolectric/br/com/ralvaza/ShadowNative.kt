// Stand-in for the app's native engine library (ralvaza_mobile), which isn't part of this source:
// a Robolectric shadow of `Native` that hands each local call to the Engine* files beside it,
// working on the vault folder on disk. The cloud calls beyond the account's onboarding (EngineCloud)
// are not shadowed.
package br.com.ralvaza

import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(Native::class)
class ShadowNative {
    companion object {
        private fun v(h: Long) = Engine.v(h)
        private fun s(b: ByteArray) = String(b, Charsets.UTF_8)

        /** Replaces Native's <clinit>: no System.loadLibrary, and the object instance set by hand. */
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {
            val c = Native::class.java.getDeclaredConstructor().apply { isAccessible = true }
            Native::class.java.getDeclaredField("INSTANCE").set(null, c.newInstance())
        }

        // ---- session ----
        @JvmStatic @Implementation fun init(fontsDir: String, pluginDir: String): Int = 0
        @JvmStatic @Implementation fun apiVersion(): Int = Native.API_VERSION
        @JvmStatic @Implementation fun vaultOpen(root: String): Long = Engine.open(root)
        @JvmStatic @Implementation fun vaultClose(vault: Long) = Engine.close(vault)
        @JvmStatic @Implementation fun setEditing(vault: Long, relPath: String) { v(vault).editing = relPath }

        // ---- notes ----
        @JvmStatic @Implementation fun noteRead(vault: Long, relPath: String): String = EngineNotes.read(v(vault), relPath)
        @JvmStatic @Implementation
        fun noteWrite(vault: Long, relPath: String, text: ByteArray, meta: String) = EngineNotes.write(v(vault), relPath, text, meta)
        @JvmStatic @Implementation
        fun noteWriteBase(vault: Long, relPath: String, text: ByteArray, base: ByteArray?, meta: String): String =
            EngineNotes.writeBase(v(vault), relPath, text, base, meta)
        @JvmStatic @Implementation
        fun noteAppend(vault: Long, relPath: String, text: ByteArray) = EngineNotes.append(v(vault), relPath, s(text))
        @JvmStatic @Implementation
        fun secureRead(vault: Long, relPath: String, passphrase: ByteArray): String = EngineSecure.read(v(vault), relPath, passphrase)
        @JvmStatic @Implementation
        fun secureWrite(vault: Long, relPath: String, text: ByteArray, passphrase: ByteArray): String =
            EngineSecure.write(v(vault), relPath, text, passphrase)
        @JvmStatic @Implementation
        fun textMerge3(base: ByteArray, mine: ByteArray, theirs: ByteArray): String = EngineNotes.merge3Json(base, mine, theirs)

        // ---- rendering ----
        @JvmStatic @Implementation
        fun noteHtml(vault: Long, relPath: String, options: String): String = EngineHtml.noteHtml(v(vault), relPath, options)
        @JvmStatic @Implementation
        fun textHtml(vault: Long, relPath: String, text: ByteArray, options: String): String =
            EngineHtml.textHtml(v(vault), relPath, s(text), options)
        @JvmStatic @Implementation
        fun codeHtml(vault: Long, relPath: String, options: String): String = EngineHtml.codeHtml(v(vault), relPath, options)
        @JvmStatic @Implementation
        fun notebookHtml(vault: Long, relBundle: String, options: String): String =
            EngineHtml.notebookHtml(v(vault), relBundle, options)
        @JvmStatic @Implementation fun fileLanguage(fileName: String): String = Highlight.language(fileName)
        @JvmStatic @Implementation fun htmlToMarkdown(html: ByteArray): String = EngineHtml.htmlToMarkdown(s(html))

        // ---- links, tags, search ----
        @JvmStatic @Implementation
        fun noteConnections(vault: Long, relPath: String): String = EngineSearch.connections(v(vault), relPath)
        @JvmStatic @Implementation fun backlinks(vault: Long, relPath: String): String = EngineSearch.backlinks(v(vault), relPath)
        @JvmStatic @Implementation
        fun linkHeadings(vault: Long, fromRel: String, target: String): String = EngineSearch.linkHeadings(v(vault), fromRel, target)
        @JvmStatic @Implementation
        fun searchFiltered(vault: Long, query: String, filters: String, limit: Int): String =
            EngineSearch.search(v(vault), query, Io.obj(filters), limit)
        @JvmStatic @Implementation
        fun search(vault: Long, query: String, limit: Int): String = EngineSearch.search(v(vault), query, JSONObject(), limit)
        @JvmStatic @Implementation fun tagTree(vault: Long): String = EngineSearch.tagTree(v(vault))
        @JvmStatic @Implementation fun tagPattern(): String = Md.TAG_PATTERN
        @JvmStatic @Implementation fun tagNotes(vault: Long, tag: String): String = EngineSearch.tagNotes(v(vault), tag)

        // ---- files, folders, trash ----
        @JvmStatic @Implementation fun listDir(vault: Long, relDir: String): String = EngineNotes.listDir(v(vault), relDir)
        @JvmStatic @Implementation fun makeDir(vault: Long, relDir: String): Int = EngineNotes.makeDir(v(vault), relDir)
        @JvmStatic @Implementation
        fun captureFile(vault: Long, srcPath: String, fileName: String): String = EngineNotes.captureFile(v(vault), srcPath, fileName)
        @JvmStatic @Implementation
        fun attachFile(vault: Long, noteRel: String, srcPath: String, fileName: String): String =
            EngineNotes.attachFile(v(vault), noteRel, srcPath, fileName)
        @JvmStatic @Implementation
        fun trashList(vault: Long, trashDir: String): String? { v(vault); return EngineNotes.trashList(trashDir) }
        @JvmStatic @Implementation
        fun trashRestore(vault: Long, trashDir: String, id: String): String? = EngineNotes.trashRestore(v(vault), trashDir, id)
        @JvmStatic @Implementation
        fun trashPurge(vault: Long, trashDir: String, id: String, beforeEpochMs: Long): Int {
            v(vault); return EngineNotes.trashPurge(trashDir, id, beforeEpochMs)
        }
        @JvmStatic @Implementation
        fun pathTrash(vault: Long, relPath: String, trashDir: String): String = EngineNotes.trash(v(vault), relPath, trashDir)
        @JvmStatic @Implementation fun pathDelete(vault: Long, relPath: String): Int = EngineNotes.delete(v(vault), relPath)
        @JvmStatic @Implementation
        fun pathRename(vault: Long, fromRel: String, toRel: String): Int = EngineNotes.rename(v(vault), fromRel, toRel)
        @JvmStatic @Implementation
        fun recordFiles(vault: Long, relBundle: String, key: String): String = EngineBoards.recordFiles(v(vault), relBundle, key)

        // ---- tables ----
        @JvmStatic @Implementation fun tableOpen(vault: Long, relBundle: String): String = EngineBoards.tableOpen(v(vault), relBundle)
        @JvmStatic @Implementation
        fun tableReveal(vault: Long, relBundle: String, rowId: String, colId: String, passphrase: ByteArray?): String =
            EngineBoards.tableReveal(v(vault), relBundle, rowId, colId, passphrase)
        @JvmStatic @Implementation fun tableAddRow(vault: Long, relBundle: String): String = EngineBoards.tableAddRow(v(vault), relBundle)
        @JvmStatic @Implementation
        fun tableSet(vault: Long, relBundle: String, rowId: String, colId: String, text: ByteArray): Int =
            EngineBoards.tableSet(v(vault), relBundle, rowId, colId, s(text))
        @JvmStatic @Implementation
        fun tableDelimited(vault: Long, relPath: String, maxRows: Int): String = EngineBoards.delimited(v(vault), relPath, maxRows)

        // ---- daily notes, templates ----
        @JvmStatic @Implementation fun setDailyFolder(vault: Long, folder: String): String = EngineNotes.setDailyFolder(v(vault), folder)
        @JvmStatic @Implementation fun dailyNote(vault: Long, isoDate: String): String = EngineNotes.dailyNote(v(vault), isoDate)
        @JvmStatic @Implementation
        fun dailyNeighbors(vault: Long, relPath: String): String = EngineNotes.dailyNeighbors(v(vault), relPath)
        @JvmStatic @Implementation fun dailyMonth(vault: Long, yearMonth: String): String = EngineNotes.dailyMonth(v(vault), yearMonth)
        @JvmStatic @Implementation fun templates(vault: Long): String = EngineTasks.templates(v(vault))
        @JvmStatic @Implementation
        fun templateFields(vault: Long, key: String, title: String, bodyOnly: Boolean): String =
            EngineTasks.templateFields(v(vault), key, title, bodyOnly)
        @JvmStatic @Implementation
        fun noteFromTemplate(vault: Long, key: String, relPath: String, title: String, answers: String) =
            EngineTasks.fromTemplate(v(vault), key, relPath, title, answers)
        @JvmStatic @Implementation
        fun noteApplyTemplate(vault: Long, key: String, relPath: String, answers: String) =
            EngineTasks.applyTemplate(v(vault), key, relPath, answers)

        // ---- bases, properties ----
        @JvmStatic @Implementation
        fun baseQuery(vault: Long, relBase: String, view: String?, maxRows: Int): String =
            EngineBoards.baseQuery(v(vault), relBase, view, maxRows)
        @JvmStatic @Implementation
        fun baseSetCell(vault: Long, relNote: String, field: String, value: String) =
            EngineBoards.baseSetCell(v(vault), relNote, field, value)
        @JvmStatic @Implementation fun noteProps(vault: Long, relPath: String): String? = EngineNotes.props(v(vault), relPath)
        @JvmStatic @Implementation
        fun notePropsApply(vault: Long, relPath: String, ops: String) = EngineNotes.propsApply(v(vault), relPath, ops)

        // ---- tasks, reminders, boards ----
        @JvmStatic @Implementation
        fun reminders(vault: Long, nowIso: String, notifiedJson: String, aheadDays: Int): String =
            EngineTasks.reminders(v(vault), nowIso, notifiedJson, aheadDays)
        @JvmStatic @Implementation
        fun openTasks(vault: Long, todayIso: String, limit: Int): String = EngineTasks.openTasks(v(vault), todayIso, limit)
        @JvmStatic @Implementation fun pinDue(text: ByteArray, todayIso: String): String = EngineTasks.pinDue(s(text), todayIso)
        @JvmStatic @Implementation fun taskToggle(vault: Long, relPath: String, line: Int): Int = EngineTasks.toggle(v(vault), relPath, line)
        @JvmStatic @Implementation fun board(vault: Long, relBundle: String): String = EngineBoards.board(v(vault), relBundle)
        @JvmStatic @Implementation
        fun boardCreate(vault: Long, relBundle: String, columnsJson: String): Int = EngineBoards.create(v(vault), relBundle, columnsJson)
        @JvmStatic @Implementation
        fun taskCreate(vault: Long, relBundle: String, title: String, status: Int): Int =
            EngineBoards.taskCreate(v(vault), relBundle, title, status)
        @JvmStatic @Implementation
        fun taskSetStatus(vault: Long, relBundle: String, id: Int, status: Int): Int =
            EngineBoards.taskSet(v(vault), relBundle, id, "status", status)
        @JvmStatic @Implementation
        fun taskSetDue(vault: Long, relBundle: String, id: Int, isoDate: String): Int =
            EngineBoards.taskSet(v(vault), relBundle, id, "due", isoDate)
        @JvmStatic @Implementation
        fun taskSetPriority(vault: Long, relBundle: String, id: Int, priority: Int): Int =
            EngineBoards.taskSet(v(vault), relBundle, id, "priority", priority)
        @JvmStatic @Implementation
        fun taskSetRecurrence(vault: Long, relBundle: String, id: Int, rule: String): Int =
            EngineBoards.taskSet(v(vault), relBundle, id, "recurrence", rule)
        @JvmStatic @Implementation
        fun taskRename(vault: Long, relBundle: String, id: Int, title: String): Int =
            EngineBoards.taskSet(v(vault), relBundle, id, "title", title)
        @JvmStatic @Implementation
        fun taskDelete(vault: Long, relBundle: String, id: Int): Int = EngineBoards.taskDelete(v(vault), relBundle, id)
        @JvmStatic @Implementation
        fun taskArchive(vault: Long, relBundle: String, id: Int, archived: Boolean): Int =
            EngineBoards.taskSet(v(vault), relBundle, id, "archived", archived)
        @JvmStatic @Implementation
        fun taskCheck(vault: Long, relBundle: String, id: Int, item: Int, done: Boolean): Int =
            EngineBoards.taskCheck(v(vault), relBundle, id, item, done)
        @JvmStatic @Implementation
        fun taskChecklistEdit(vault: Long, relBundle: String, id: Int, item: Int, text: String): Int =
            EngineBoards.checklistEdit(v(vault), relBundle, id, item, text)

        // ---- flash cards ----
        @JvmStatic @Implementation
        fun flashDue(vault: Long, nowIso: String, limit: Int, preferPortuguese: Boolean): String =
            EngineTasks.flashDue(v(vault), nowIso, limit)
        @JvmStatic @Implementation
        fun flashIntervals(vault: Long, relNote: String, cardId: String, nowIso: String, preferPortuguese: Boolean): String =
            EngineTasks.flashIntervals(v(vault), relNote, cardId)
        @JvmStatic @Implementation
        fun flashAnswer(
            vault: Long, relNote: String, cardId: String, grade: Int, nowIso: String,
            replica: String, preferPortuguese: Boolean,
        ): Int = EngineTasks.flashAnswer(v(vault), relNote, cardId, grade, nowIso, replica)

        // ---- capture, canvas, clone links ----
        @JvmStatic @Implementation fun capture(vault: Long, text: ByteArray) = EngineNotes.capture(v(vault), s(text))
        @JvmStatic @Implementation fun canvas(vault: Long, relPath: String): String = EngineBoards.canvas(v(vault), relPath)
        @JvmStatic @Implementation
        fun qrUnseal(blob: String, host: String, password: ByteArray): String = EngineSecure.qrUnseal(blob, host, password)

        // ---- cloud account (EngineCloud; the onboarding requests go to the server) ----
        @JvmStatic @Implementation fun cloudSetHttp(http: CloudHttp?) = EngineCloud.setHttp(http)
        @JvmStatic @Implementation fun cloudSetVault(vault: CloudVault) = EngineCloud.setVault(vault)
        @JvmStatic @Implementation fun cloudConfigure(optionsJson: String) = EngineCloud.configure(optionsJson)
        @JvmStatic @Implementation fun cloudSetOnDemand(bytes: Long) { EngineCloud.onDemandBytes = bytes }
        @JvmStatic @Implementation fun cloudReplyStart(reply: Long, status: Int, headersJson: String) = EngineCloud.replyStart(reply, status)
        @JvmStatic @Implementation
        fun cloudReplyAppend(reply: Long, buf: ByteArray, len: Int): Boolean = EngineCloud.replyAppend(reply, buf, len)
        @JvmStatic @Implementation fun cloudCancel() {}
        @JvmStatic @Implementation fun cloudAccountState(): String = EngineCloud.accountState()
        @JvmStatic @Implementation fun cloudStatus(): String = EngineCloud.status()
        @JvmStatic @Implementation fun cloudCheckPhrase(phrase: ByteArray): String = EngineCloud.checkPhrase(s(phrase))
        @JvmStatic @Implementation
        fun cloudStartTrial(installId: String, deviceName: String, subscribe: Boolean): String =
            EngineCloud.startTrial(installId, deviceName, subscribe)
        @JvmStatic @Implementation
        fun cloudActivate(code: String, phrase: ByteArray, deviceName: String): String = EngineCloud.activate(code, deviceName)
        @JvmStatic @Implementation fun cloudPairClaim(qr: String, deviceName: String): String = EngineCloud.pairClaim(qr, deviceName)

        // ---- git (EngineGit, with JGit) ----
        @JvmStatic @Implementation fun gitInfo(vault: Long): String = EngineGit.info(v(vault).root)
        @JvmStatic @Implementation fun gitInfoAt(dir: String): String = EngineGit.info(File(dir))
        @JvmStatic @Implementation
        fun gitSync(vault: Long, user: String, token: String, saveMessage: String, mergeMessage: String, sideLabel: String, keepPath: String): String =
            EngineGit.sync(v(vault), user, token, saveMessage, mergeMessage, sideLabel, keepPath)
        @JvmStatic @Implementation
        fun gitClone(url: String, destDir: String, user: String, token: String): String = EngineGit.clone(url, File(destDir), user, token)
        @JvmStatic @Implementation
        fun gitSetAuthor(vault: Long, name: String, email: String): Int = EngineGit.setAuthor(v(vault).root, name, email)
        @JvmStatic @Implementation
        fun gitSetAuthorAt(dir: String, name: String, email: String): Int = EngineGit.setAuthor(File(dir), name, email)
        @JvmStatic @Implementation
        fun gitConnect(vault: Long, url: String, user: String, token: String): String = EngineGit.connect(v(vault), url, user, token)
    }
}
