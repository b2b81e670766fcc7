/*
 * Covers Home's menu screens through AppDriver, plus the rules behind them called directly. The UI
 * tests put notes in files/vault before the driver starts. They reach a screen by tapping labels
 * or by starting at a request such as *lixeira, and they answer pickers through Robolectric
 * shadows of started activities and content URIs. The rule tests call ZipImportRules,
 * Vault.importZip and Spaces with no screen. The helpers at the end search the Compose semantics
 * tree for a row's controls and the view tree for the help WebView.
 */
package br.com.ralvaza

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** Home's menu destinations: trash, zip import and export, spaces, help. */
@RunWith(RobolectricTestRunner::class)
class HomeMenuTest {
    /**
     * Runs after each test even when it fails, closing every driver it opened, the second ones in
     * the spaces and help tests too.
     */
    @After
    fun finish() = AppDriver.finishAll()

    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * The legacy space's folder; once the Job space is removed, the open vault's root is this
     * folder again.
     */
    private val vaultDir get() = File(ctx.filesDir, "vault")

    /**
     * Creates parent folders first, so a path like Trips/gol.md lands in a subfolder; an existing
     * file is overwritten.
     */
    private fun note(rel: String, text: String) = File(vaultDir, rel).apply { parentFile!!.mkdirs(); writeText(text) }

    /** Home sends a note to the trash; Trash lists it, restores it, deletes one and empties. */
    @Test
    fun trashFromHome() {
        // Kept in a folder so the trash can say which folder an item came from.
        note("Trips/gol.md", "# Gol\n\nbeach")
        note("list.md", "# List")
        note("old.md", "# Old")
        val app = AppDriver()
        app.idle()
        app.tap("Trips")
        app.longPress("gol")
        app.tap("Delete")
        // The first Delete is the long-press menu item, the last one the confirm button.
        app.tap("Delete", last = true)
        assertTrue(app.shows { !File(vaultDir, "Trips/gol.md").exists() })
        // Back from Trips to the vault's top level before opening the menu.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        val vault = app.activity.vault!!
        // The other two go to the trash through the vault itself, so the list mixes top-level
        // items with one from Trips.
        runBlocking { vault.trash("list.md"); vault.trash("old.md") }
        app.tap("More")
        app.tap("Trash")
        assertTrue(app.shows { it.containsAll(listOf("gol", "list", "old", "1 item deleted from Trips", "Deleted forever in 30 days")) })

        app.tapIn("gol", "Restore")
        // Restore puts gol back at its old path with its text.
        app.awaits("# Gol\n\nbeach") { File(vaultDir, "Trips/gol.md").readText() }
        app.tapIn("list", "Delete forever")
        app.tap("Delete forever", last = true)
        // Delete forever on list leaves only old.md in the trash.
        app.awaits(listOf("old.md")) { runBlocking { vault.trashList() }.map { it.path } }
        // The screen is polled too, until the restored and erased rows are gone.
        app.awaits(listOf("old")) { app.texts().filter { it in listOf("gol", "list", "old") } }
        app.tap("Empty trash")
        app.tap("Empty trash", last = true)
        assertTrue(app.shows { "The trash is empty" in it })
        app.awaits(emptyList<TrashItem>()) { runBlocking { vault.trashList() } }
        // After emptying, only the restored note is left on disk.
        assertEquals(listOf("Trips/gol.md"), vaultDir.walk().filter { it.isFile }.map { it.toRelativeString(vaultDir) }.toList())
    }

    /** Items older than TrashRules.KEEP_DAYS go when the vault opens; `*lixeira` shows the rest. */
    @Test
    fun oldTrashGoesWhenVaultOpens() {
        note("old.md", "# Old")
        note("new.md", "# New")
        ctx.applicationInfo.nativeLibraryDir = ctx.applicationInfo.dataDir + "/lib"
        // The vault is opened outside the activity here, so nativeLibraryDir is set first, as in
        // importZipLimits.
        runBlocking { Vault.open(ctx).apply { trash("old.md"); trash("new.md"); close() } }
        // The engine stand-in keeps each item's deletion time beside it, in <trash>/<id>.json.
        val day = 24L * 60 * 60 * 1000
        // Picks the single record whose path is old.md and rewrites only its deletedAt, keeping
        // its other fields.
        File(ctx.filesDir, "trash/vault").listFiles()!!.filter { it.name.endsWith(".json") }
            .map { it to JSONObject(it.readText()) }.single { it.second.getString("path") == "old.md" }
            .let { (f, o) -> f.writeText(o.put("deletedAt", System.currentTimeMillis() - (TrashRules.KEEP_DAYS + 1) * day).toString()) }

        // *lixeira opens straight at Trash; opening the vault on the way is what drops the expired
        // item.
        val app = AppDriver("*lixeira")
        app.idle()
        assertTrue(app.shows { "new" in it })
        assertFalse("old" in app.texts())
        assertEquals(listOf("new.md"), runBlocking { app.activity.vault!!.trashList() }.map { it.path })
    }

    /** Home's menu imports a zip into the vault, then exports the whole vault as a zip. */
    @Test
    fun zipImportThenExport() {
        note("a.md", "# A")
        val zip = File(ctx.cacheDir, "in.zip").also {
            // Notes/ is the shared top folder to drop, __MACOSX does not count against it, .git
            // must be skipped, and Notes/a.md clashes with the existing a.md.
            writeZip(it, "Notes/a.md" to "# A2", "Notes/sub/b.md" to "# B", "Notes/.git/config" to "x", "__MACOSX/Notes/._a.md" to "x")
        }
        val app = AppDriver()
        app.idle()
        app.tap("More")
        app.tap("Import ZIP")
        // Polled, because the picker starts only after the menu action settles.
        val pick = app.until { shadowOf(app.activity).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The picker hands back a document of its own provider.
        val picked = Uri.parse("content://docs/in.zip")
        // The shadow resolver serves the zip's bytes for this URI.
        shadowOf(ctx.contentResolver).registerInputStream(picked, zip.inputStream())
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        app.idle()
        // The two files are a.md, renamed, and sub/b.md; the .git and __MACOSX entries are not
        // counted.
        app.awaits("Imported 2 files.\n1 file renamed") { ShadowToast.getTextOfLatestToast() }
        assertEquals("# A", File(vaultDir, "a.md").readText())
        // The zip's a.md, with Notes/ dropped, met the existing a.md, so it became a 2.md.
        assertEquals("# A2", File(vaultDir, "a 2.md").readText())
        assertEquals("# B", File(vaultDir, "sub/b.md").readText())
        assertFalse(File(vaultDir, ".git").exists())

        app.tap("More")
        app.tap("Export as ZIP")
        val save = app.until { shadowOf(app.activity).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.action)
        // The suggested file name carries today's date.
        assertEquals("RalvaZa ${LocalDate.now()}.zip", save.intent.getStringExtra(Intent.EXTRA_TITLE))
        val out = File(ctx.cacheDir, "out.zip")
        val saved = Uri.parse("content://docs/out.zip")
        shadowOf(ctx.contentResolver).registerOutputStream(saved, out.outputStream())
        shadowOf(app.activity).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(saved))
        app.idle()
        // Three files: the first a.md plus the two imported.
        app.awaits("Exported 3 files.") { ShadowToast.getTextOfLatestToast() }
        ZipFile(out).use { z ->
            assertEquals(setOf("a.md", "a 2.md", "sub/b.md"), z.entries().toList().map { it.name }.toSet())
            assertEquals("# B", z.getInputStream(z.getEntry("sub/b.md")).reader().readText())
        }
    }

    /** A zip of a bare `.git` folder brings nothing in: the skipped folder is no shared top folder. */
    @Test
    fun zipOfOnlyGitImportsNothing() {
        note("a.md", "# A")
        val zip = File(ctx.cacheDir, "git.zip").also { writeZip(it, ".git/config" to "x", ".git/HEAD" to "x") }
        val app = AppDriver()
        app.idle()
        app.tap("More")
        app.tap("Import ZIP")
        val pick = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(ctx.contentResolver).registerInputStream(Uri.parse("content://docs/git.zip"), zip.inputStream())
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/git.zip")))
        app.awaits("Imported 0 files.") { ShadowToast.getTextOfLatestToast() }
        // Dropping .git/ as a shared root would have put config and HEAD at the vault's top;
        // neither may exist.
        assertFalse(File(vaultDir, "config").exists() || File(vaultDir, "HEAD").exists())
    }

    /** Spaces creates an empty space and switches to it (the app reopens there), renames, removes. */
    @Test
    fun spacesCreateSwitchRenameRemove() {
        note("first.md", "# First")
        // *espacos opens at the Spaces screen, where RalvaZa is the legacy space's name.
        val app = AppDriver("*espacos")
        app.idle()
        assertTrue(app.shows { "RalvaZa" in it })
        app.tap("New empty space")
        app.type("Work")
        app.tap("OK")
        // The switch closes the vault and opens the new one in the background.
        val work = app.until { Spaces.current(ctx).takeIf { it.name == "Work" } }
        app.awaits(Spaces.dir(ctx, work.id)) { app.activity.vault!!.root }
        assertTrue(app.shows { "Work" in it && "first" !in it })
        // Destroying the activity and starting a fresh driver checks that the current space holds
        // across a restart.
        app.controller.pause().stop().destroy()

        val again = AppDriver()
        again.idle()
        again.awaits(Spaces.dir(ctx, work.id)) { again.activity.vault!!.root }
        again.tap("More")
        again.tap("Spaces")
        again.tapRowMenu("Work")
        again.tap("Rename")
        again.type("Job")
        again.tap("OK")
        // Rename keeps the order, so the legacy space stays first.
        assertEquals(listOf("RalvaZa", "Job"), Spaces.all(ctx).map { it.name })
        // Removing the open space moves the app to another one first.
        again.tapRowMenu("Job")
        again.tap("Remove")
        again.tap("Remove", last = true)
        again.awaits(listOf("RalvaZa")) { Spaces.all(ctx).map { it.name } }
        assertEquals(vaultDir, again.activity.vault!!.root)
        // Removing a space deletes its folder.
        assertTrue(again.shows { !Spaces.dir(ctx, work.id).exists() })
        again.awaits(listOf("RalvaZa")) { again.texts().filter { it in listOf("RalvaZa", "Job") } }
    }

    /** Help opens its page from Home's menu and at a section from the `*ajuda:section` request. */
    @Test
    fun helpFromMenuAndRequest() {
        note("first.md", "# First")
        val app = AppDriver()
        app.idle()
        app.tap("More")
        app.tap("Help")
        // Help is loaded as data with a base URL, so the page is read from the WebView shadow's
        // last loadDataWithBaseURL.
        val page = app.until { shadowOf(webView(app.activity.window.decorView)!!).lastLoadDataWithBaseURL }
        assertEquals("file:///android_asset/help/app_en.html", page.baseUrl)
        // The sections the app links to: the welcome note's and the task screens'.
        assertTrue(listOf("<h1>Help</h1>", "id=\"comecar\"", "id=\"tarefas\"").all { it in page.data })
        app.controller.pause().stop().destroy()

        // The section named in the request becomes the base URL's fragment.
        val tasks = AppDriver("*ajuda:tarefas")
        tasks.idle()
        val atTasks = tasks.until { shadowOf(webView(tasks.activity.window.decorView)!!).lastLoadDataWithBaseURL }
        assertEquals("file:///android_asset/help/app_en.html#tarefas", atTasks.baseUrl)
    }

    /** The rules of a zip import: one shared top folder is dropped, `.git` never comes in, names never clash. */
    @Test
    fun zipImportRules() {
        // __MACOSX entries are left out of the check, so Notes/ is still shared.
        assertEquals("Notes/", ZipImportRules.commonRoot(listOf("Notes/a.md", "Notes/b/c.md", "__MACOSX/Notes/._a.md")))
        // Two different top folders, or a file at the top, give no root.
        assertEquals("", ZipImportRules.commonRoot(listOf("Notes/a.md", "b.md")))
        assertEquals("", ZipImportRules.commonRoot(listOf("a.md")))
        assertEquals("", ZipImportRules.commonRoot(emptyList()))
        // .git matches as a whole path segment, at any depth.
        assertTrue(ZipImportRules.insideGit(".git/config") && ZipImportRules.insideGit("sub/.git"))
        // .gitignore and a.git are other names, so they come in.
        assertFalse(ZipImportRules.insideGit(".gitignore") || ZipImportRules.insideGit("a.git/x"))
        val taken = setOf("a.md", "a 2.md", "README", ".env")
        assertEquals("b.md", ZipImportRules.freeName("b.md") { it in taken })
        // freeName puts " 2", " 3" and so on before the extension until the name is free: a.md and
        // a 2.md are taken, so a 3.md.
        assertEquals("a 3.md", ZipImportRules.freeName("a.md") { it in taken })
        // Without an extension the number goes at the end, and a leading dot as in .env counts as
        // part of the name.
        assertEquals("README 2", ZipImportRules.freeName("README") { it in taken })
        assertEquals(".env 2", ZipImportRules.freeName(".env") { it in taken })
    }

    /** Vault.importZip skips what must not come in, counts what is too large, renames on a clash. */
    @Test
    fun importZipLimits() {
        note("a.md", "# A")
        val zip = File(ctx.cacheDir, "in.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            for ((name, text) in listOf("a.md" to "# A2", "._a.md" to "x", "sub/.git/HEAD" to "x", "../out.md" to "x",
                "__MACOSX/._a.md" to "x")) {
                z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry()
            }
            // One byte over the 64 MiB an entry may hold.
            z.putNextEntry(ZipEntry("big.bin")); z.write(ByteArray(64 * 1024 * 1024 + 1)); z.closeEntry()
        }
        ctx.applicationInfo.nativeLibraryDir = ctx.applicationInfo.dataDir + "/lib"
        val vault = runBlocking { Vault.open(ctx) }
        // skipped counts only big.bin.
        assertEquals(ZipImport(imported = 1, renamed = 1, skipped = 1), runBlocking { zip.inputStream().use { vault.importZip(it) } })
        assertEquals(setOf("a.md", "a 2.md"), vaultDir.walk().filter { it.isFile }.map { it.toRelativeString(vaultDir) }.toSet())
        // ../out.md must not be written above the vault, into filesDir.
        assertFalse(File(ctx.filesDir, "out.md").exists())
    }

    /** Spaces: where each keeps its notes and trash, the last one stays, and removing the current one moves on. */
    @Test
    fun spacesRules() {
        // A fresh install has exactly one space, the legacy one.
        val legacy = Spaces.all(ctx).single()
        assertEquals(Spaces.LEGACY, legacy.id)
        // The legacy space's trash is trash/vault, while other spaces use trash/<id>.
        assertEquals(File(ctx.filesDir, "trash/vault"), Spaces.trashDirFor(Spaces.dir(ctx, legacy.id)))
        // The last space cannot be removed, so remove returns false.
        assertFalse(Spaces.remove(ctx, legacy.id))

        val work = Spaces.add(ctx, "Work")
        val dir = Spaces.dir(ctx, work.id)
        assertEquals(File(ctx.filesDir, "vaults/${work.id}"), dir)
        assertEquals(File(ctx.filesDir, "trash/${work.id}"), Spaces.trashDirFor(dir))
        Spaces.trashDirFor(dir).mkdirs()
        // Work is made current first, so remove must move current back to the legacy space.
        Spaces.setCurrent(ctx, work.id)
        assertTrue(Spaces.remove(ctx, work.id))
        assertEquals(legacy, Spaces.current(ctx))
        assertFalse(dir.exists() || Spaces.trashDirFor(dir).exists())

        // The name is the last path segment without .git or a trailing slash, for both scp-style
        // and https URLs.
        assertEquals("notes", Spaces.nameFromUrl("git@host.example:me/notes.git"))
        assertEquals("wiki", Spaces.nameFromUrl("https://host.example/me/wiki/"))
    }
}

/**
 * Each pair is written as one entry, in order, with its name used as given, so test zips can hold
 * .git, __MACOSX and ../ paths.
 */
private fun writeZip(out: File, vararg entries: Pair<String, String>) = ZipOutputStream(out.outputStream()).use { z ->
    for ((name, text) in entries) {
        z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry()
    }
}

/**
 * Depth-first search of the view tree for the first WebView; null when there is none.
 */
private fun webView(v: View): WebView? = v as? WebView
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

/** Taps the control labelled [label] in the row that shows [row]. */
private fun AppDriver.tapIn(row: String, label: String) {
    // Climbs from the first node showing row through its parents and searches each one's subtree
    // for label, so the nearest enclosing row's control wins over another row's.
    val hit = nodes().first { row in it.labels() }
    val inRow = generateSequence(hit) { it.parent }.firstNotNullOf { a -> a.tree().firstOrNull { label in it.labels() } }
    // The label may sit on a text inside the button, so the click goes to its first ancestor that
    // has a click action, and idle lets the screen update.
    val target = generateSequence(inRow) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
    target.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** Opens the unlabelled ⋮ menu of the clickable row that shows [row]. */
private fun AppDriver.tapRowMenu(row: String) {
    // For each node showing row, climbs to its nearest clickable ancestor, which is the row
    // itself.
    val line = nodes().filter { row in it.labels() }.firstNotNullOf { h ->
        generateSequence(h) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
    }
    // drop(1) skips the row at the head of tree(), so the first other clickable inside it is taken
    // as its ⋮ button.
    line.tree().drop(1).first { it.config.getOrNull(SemanticsActions.OnClick) != null }
        .config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}
