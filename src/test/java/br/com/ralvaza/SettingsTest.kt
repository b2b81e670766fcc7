/*
 * Drives the Settings screen of a launched app and checks that each choice is stored in
 * AppSettingsStore and takes effect, from the theme and language to the editor's text size. The
 * app lock tests answer the device-credential request through the activity's shadow with
 * answerCredential. The backup test hands the app a fake document tree from TreeDocs, which serves
 * Storage Access Framework calls from files under cacheDir. The androidx.startup provider must run
 * before WorkManager is queried.
 */
package br.com.ralvaza

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.Configuration
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.LocalDateTime
import java.util.zip.ZipFile

/** Settings, the app lock and the scheduled backup, reached from the app's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var app: AppDriver

    @After
    fun finish() { if (::app.isInitialized) app.finish() }

    /**
     * Opens straight on Settings by default. The lock screen is also accepted, for launches where
     * a saved lock is already on.
     */
    private fun start(abrir: String? = "*config") {
        File(ctx.filesDir, "vault/Plano.md").apply { parentFile!!.mkdirs(); writeText("# Plano\n") }
        app = AppDriver(abrir)
        assertTrue(app.shows { "Settings" in it || "Ralvaza is locked" in it })
    }

    private fun press(label: String) = app.tap(label, last = true)
    /**
     * A getter, so each access reads the store again rather than keeping a snapshot.
     */
    private val stored get() = AppSettingsStore.stored(ctx)

    @Test
    fun eachSettingPersistsAndIsApplied() {
        start()
        press("Text size"); press("130%")
        press("Open notes in"); press("Editing mode")
        // Suggestions start on, so this single press turns them off.
        press("Keyboard suggestions")
        // Wi-Fi only is switched on and Auto sync is switched off, as the checks below show.
        press("Wi-Fi only"); press("Auto sync")
        // Each press disables one feature, so all three end up in disabled.
        press("Flash cards"); press("Audio recording"); press("Tasks")
        press("Language"); press("Português")
        assertTrue(app.shows { it.containsAll(listOf("130%", "Editing mode", "Português")) })
        with(stored) {
            assertEquals(130, textScale); assertTrue(openInEdit); assertFalse(keyboardSuggestions)
            assertTrue(wifiOnly); assertFalse(autoSync)
            assertEquals(setOf(Feature.Cards, Feature.Audio, Feature.Tasks), disabled)
        }
        // The language choice is also applied as the app locale.
        assertEquals("pt", AppLocales.get(ctx))
        press("Daily notes folder"); app.type("Diario"); press("Save")
        assertTrue(app.shows { "Diario" in it })
        app.awaits("Diario") { DailyFolderPrefs.get(ctx, Vault.aberto!!.id) } // the field shows it before the save
        press("About")
        assertTrue(app.shows { "A notes app that keeps your notes as plain Markdown files that you own." in it })
        press("Open source licences")
        assertTrue(app.shows { "WorkManager" in it })
        press("Close")
        // The theme is set last so that the night-mode configuration change does not disturb the
        // earlier steps.
        press("Theme"); press("Dark")
        assertEquals(ThemeMode.Dark, stored.theme)
        assertTrue(app.shows { "Settings" in it })
        // Waits for the recreated activity's configuration to report night mode.
        app.awaits(Configuration.UI_MODE_NIGHT_YES) { app.activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK }
        app.back()
        // Home: no Review tab, no Record chip, no New task board in the menu.
        assertTrue(app.shows { s -> s.any { "Plano" in it } })
        // The disabled Cards and Audio features take away the Review tab and the Record chip.
        assertTrue(app.texts().none { it == "Review" || it == "Record" })
        press("More")
        // The disabled Tasks feature removes New task board from the More menu.
        assertTrue(app.shows { "Settings" in it } && "New task board" !in app.texts())
        app.back()
        // The note opens in the editor, at 130% and without keyboard suggestions.
        press(app.texts().first { "Plano" in it })
        val field = app.until { edits(app.activity.window.decorView).firstOrNull() }
        // 16 sp times the 130% scale, in pixels. At a scaledDensity of 2 that gives 16 × 1.3 × 2 =
        // 41.6 px.
        assertEquals(16f * 1.3f * app.activity.resources.displayMetrics.scaledDensity, field.textSize, 0.01f)
        assertTrue(field.inputType and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS != 0)
    }

    /**
     * Walks the view tree depth-first, each view before its children and the children in order, so
     * the first result is the topmost EditText in that order.
     */
    private fun edits(v: View): List<EditText> =
        listOfNotNull(v as? EditText) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { edits(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun appLockAsksTheDeviceCredentialAndHidesTheContentUntilItPasses() {
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        start()
        // FLAG_SECURE is applied to the current window at once, without a restart.
        press("Secure screen")
        assertTrue(app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        press("App lock")
        // Turning the lock on asks for the credential first. Cancelling leaves the lock off.
        answerCredential(Activity.RESULT_CANCELED)
        assertFalse(stored.appLock)
        press("App lock")
        answerCredential(Activity.RESULT_OK)
        assertTrue(stored.appLock)
        // Immediately makes any time spent in the background enough to lock.
        press("Lock after"); press("Immediately")
        // A full pause, stop, start and resume cycle stands in for leaving the app and coming
        // back.
        app.controller.pause().stop(); app.controller.start().resume(); app.idle()
        assertTrue(app.shows { "Ralvaza is locked" in it } && "Settings" !in app.texts())
        // Cancelling the credential on the lock screen leaves the content hidden.
        answerCredential(Activity.RESULT_CANCELED)
        assertTrue(app.shows { "Ralvaza is locked" in it })
        press("Unlock")
        answerCredential(Activity.RESULT_OK)
        assertTrue(app.shows { "Settings" in it && "Ralvaza is locked" !in it })
        press("App lock") // turning it off asks nothing
        assertFalse(stored.appLock)
        // Turning the lock off starts no credential activity.
        assertEquals(null, shadowOf(app.activity).nextStartedActivityForResult)
    }

    /** Answers the device-credential screen the app asked for. */
    private fun answerCredential(code: Int) {
        // Waits until the app has started an activity for a result, then checks that it is the
        // confirm-credential screen.
        val asked = app.until { shadowOf(app.activity).nextStartedActivityForResult }
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.intent.action)
        shadowOf(app.activity).receiveResult(asked.intent, code, null)
        // Lets the app handle the result before the caller checks the screen.
        app.idle()
    }

    /** What a device's process start does: the manifest's androidx.startup provider sets up WorkManager. */
    private fun startup() = Robolectric.setupContentProvider(InitializationProvider::class.java, "br.com.ralvaza.androidx-startup")

    @Test
    fun backupPicksAFolderSchedulesAndWritesOneZipPerSpaceKeepingFive() {
        // The tree's folder must exist before the app is started and before the picker result
        // points at it.
        val folder = TreeDocs.install(ctx)
        startup()
        // A second space with its own note, so each space is expected to get its own zip.
        val work = Spaces.add(ctx, "Trabalho")
        File(Spaces.dir(ctx, work.id), "Ata.md").apply { parentFile!!.mkdirs(); writeText("# Ata\n") }
        // Five existing backup names for the legacy space, with times one day apart, written as
        // empty files.
        val old = (1..5).map { BackupRules.fileName("RalvaZa", Spaces.LEGACY, LocalDateTime.of(2020, 1, it, 9, 0)) }
        old.forEach { File(folder, it).writeText("") }
        start()
        press("Backup folder")
        val asked = app.until { shadowOf(app.activity).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.action)
        // Answers the folder picker with the fake tree URI, the same way a document picker would.
        shadowOf(app.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(TreeDocs.tree))
        // Picking a folder with the backup off turns on the daily run.
        assertTrue(app.shows { it.containsAll(listOf("backups", "Daily", "Never backed up")) })
        // The app itself must enqueue the unique work once a folder is picked.
        val infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("backup-agendado").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), infos.map { it.state })
        press("Back up now")
        // If the check fails, the message shows the backup state and the texts on screen.
        assertTrue("${Backups.state(ctx)} ${app.texts()}", app.shows { s -> s.any { it.startsWith("Last backup:") } })
        val zips = folder.list()!!.sorted()
        // Five kept for the first space (the oldest went), one for the new space.
        assertTrue(old[0] !in zips && zips.containsAll(old.drop(1)))
        assertEquals(5, zips.count { "-${Spaces.LEGACY}-" in it })
        assertEquals(1, zips.count { "-${work.id}-" in it })
        // The seeded files are empty, so the name that sorts last is taken as the new zip.
        val mine = File(folder, zips.last { "-${Spaces.LEGACY}-" in it })
        // The legacy space's zip holds only its own note, not the other space's Ata.md.
        assertEquals(listOf("Plano.md"), ZipFile(mine).use { z -> z.entries().toList().map { it.name }.filter { it.endsWith(".md") } })
    }
}

/**
 * The system's document storage behind a SAF tree, standing in for a DocumentsProvider (whose
 * queries Robolectric's resolver cannot make): the calls DocumentsContract sends, on files under cacheDir.
 */
internal class TreeDocs : ContentProvider() {
    /**
     * Both install and the instances Robolectric creates use this shared state.
     */
    companion object {
        const val AUTH = "br.com.ralvaza.test.docs"
        /**
         * The tree's root document id is "backups", which is also the folder name under base.
         */
        val tree: Uri = DocumentsContract.buildTreeDocumentUri(AUTH, "backups")
        /**
         * Set by install. Any call before install fails on the uninitialised lateinit.
         */
        private lateinit var base: File

        /** Registers the provider and gives the tree's folder. */
        fun install(ctx: android.content.Context): File {
            base = ctx.cacheDir
            Robolectric.setupContentProvider(TreeDocs::class.java, AUTH)
            return File(base, "backups").apply { mkdirs() }
        }
    }

    /**
     * Document ids are paths relative to cacheDir, such as "backups/x.zip".
     */
    private fun file(uri: Uri) = File(base, DocumentsContract.getDocumentId(uri))

    override fun onCreate() = true
    /**
     * DocumentsContract sends create and delete through call, with the target URI under the "uri"
     * extra. Any other method name throws.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        @Suppress("DEPRECATION") val uri = extras!!.getParcelable<Uri>("uri")!!
        return when (method) {
            "android:createDocument" -> {
                // The child's id is the parent id, a slash and the display name, such as
                // "backups/" plus the zip name. createNewFile leaves any existing file in place.
                val id = DocumentsContract.getDocumentId(uri) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME)
                File(base, id).createNewFile()
                Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(tree, id)) }
            }
            "android:deleteDocument" -> { file(uri).delete(); null }
            else -> error(method)
        }
    }
    /**
     * Lists the parent document's children, sorted by name, with only the id and display-name
     * columns. A missing folder makes list() return null and throws.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val parent = DocumentsContract.getDocumentId(uri)
        return MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).also { c ->
            File(base, parent).list()!!.sorted().forEach { c.addRow(arrayOf("$parent/$it", it)) }
        }
    }
    /**
     * Opens the file behind the document, with the mode string parsed into file descriptor flags.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    /**
     * The remaining ContentProvider methods return null or 0.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
