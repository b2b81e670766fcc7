/*
 * Drives the whole app through AppDriver against a vault folder under the application's filesDir,
 * which each test fills with the file helper before calling start. Tests act on screens only
 * through AppDriver's tap, back, type, longPress and newIntent calls. They read results back
 * through shows, texts and awaits, and also check the disk, FirstRun and Pins directly, so a
 * passing test proves both what is shown and what was stored. The class default is a tall, narrow
 * screen; one test switches to a wide one to get the list and the note side by side.
 * AppDriver.finishAll runs after every test.
 */
package br.com.ralvaza

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The app shell, start and first run, and Home: the app started as the launcher does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class StartHomeTest {
    /**
     * JUnit runs this after every test, including a failed one, so a broken test still closes what
     * it started.
     */
    @After
    fun finish() = AppDriver.finishAll()

    /**
     * A getter, so each access asks Robolectric for the current test's application instead of
     * keeping one from when the instance was built.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Also a getter, so the vault path is worked out again from the current application's filesDir
     * on each use.
     */
    private val vault get() = File(ctx.filesDir, "vault")

    /**
     * Creates missing parent folders so rel may name nested paths such as Projects/plan.md. An
     * mtime of 0 or less leaves the time the write gave. For example, a.md at 1_000_000_000_000
     * and b.md at 1_700_000_000_000 make b the newer file.
     */
    private fun file(rel: String, text: String, mtime: Long = 0) =
        File(vault, rel).apply { parentFile!!.mkdirs(); writeText(text); if (mtime > 0) setLastModified(mtime) }

    /**
     * Passes abrir to the driver when it is given and idles once before the driver is returned, so
     * the first tap meets a composed screen.
     */
    private fun start(abrir: String? = null) = AppDriver(abrir).apply { idle() }

    @Test
    fun tabsBackRequestsAndRecreationKeepTheScreenStack() {
        file("Projects/plan.md", "# Plan")
        file("groceries.md", "milk")
        val app = start()
        app.tap("Tasks")
        assertTrue(app.shows { "Open tasks" in it })
        app.back()
        assertTrue("back from a tab returns to Home", app.shows { "groceries" in it })

        // newIntent hands a *config request to the activity that is already running, the way a
        // second launch would, instead of starting a new one.
        app.controller.newIntent(Intent().putExtra("abrir", "*config")); app.idle()
        assertTrue(app.shows { "Theme" in it })
        app.back()
        app.tap("Projects")
        // Recreating while inside Projects must keep that folder on screen. The back that follows
        // must still reach Home, so the screen stack survives recreation.
        app.controller.recreate(); app.idle()
        assertTrue(app.shows { "plan" in it })
        app.back()
        assertTrue(app.shows { "groceries" in it })
    }

    @Test
    @Config(qualifiers = "w900dp-h700dp")
    fun wideScreenShowsTheListBesideTheNote() {
        file("Projects/plan.md", "# Plan")
        file("groceries.md", "milk")
        val app = start()
        // At 900dp wide the list and an empty detail pane show together, and the pane holds its
        // placeholder text until a note is chosen.
        assertTrue(app.shows { "Select a note to open it here." in it })
        app.tap("groceries")
        // After the tap, the note's Edit action and the Projects row are both on screen, so the
        // list stays beside the opened note.
        assertTrue(app.shows { "Edit" in it && "Projects" in it })
        // A folder opened from the list replaces the list and keeps the open note beside it.
        app.tap("Projects")
        assertTrue(app.shows { "plan" in it && "Edit" in it })
    }

    @Test
    fun freshInstallWelcomesAndStartFreshSeedsTheWelcomeNote() {
        val app = start()
        // With no files in the vault, the first launch shows Welcome and no Files list.
        assertTrue(app.shows { "Welcome" in it })
        assertFalse("Files" in app.texts())
        app.tap("Start fresh")
        assertTrue(app.shows { "Files" in it && "RalvaZa" in it }) // once seeded and marked
        // The seeded note sits in the vault root and begins with its heading line.
        assertTrue(File(vault, "RalvaZa.md").readText().startsWith("# RalvaZa\n"))
        // FirstRun.chosen stays true after Start fresh, and the import and request tests check it
        // in the same way.
        assertTrue(FirstRun.chosen(ctx))
    }

    @Test
    fun importingAZipOnTheWelcomeScreenFillsTheVault() {
        // The zip holds two Markdown entries under a shared notes/ prefix and one under .git. The
        // expected vault is a.md and sub/b.md, so the prefix is dropped and the .git entry is left
        // out, giving the count of 2 in the toast.
        val zip = File(ctx.cacheDir, "notes.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            for ((name, text) in listOf("notes/a.md" to "# A", "notes/sub/b.md" to "# B", "notes/.git/config" to "x")) {
                z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry()
            }
        }
        val app = start()
        app.tap("Import ZIP file")
        val asked = app.until { shadowOf(app.activity).nextStartedActivityForResult }
        assertEquals("application/zip", asked.intent.type)
        // Answers the picker as the system would, with a file: URI pointing at the zip in the
        // cache folder.
        shadowOf(app.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        app.idle()
        app.awaits("Imported 2 files.") { ShadowToast.getTextOfLatestToast() }
        // Walks the whole vault and lists every file relative to it, so any extra file written,
        // such as the .git entry, would fail the check.
        assertEquals(listOf("a.md", "sub/b.md"), vault.walk().filter { it.isFile }.map { it.relativeTo(vault).path }.sorted().toList())
        assertTrue(app.shows { "sub" in it && "a" in it })
        assertTrue(FirstRun.chosen(ctx))
    }

    @Test
    fun aboutRequestShowsAboutOverHomeThenItsLicences() {
        file("groceries.md", "milk")
        // A *sobre request opens About over Home, so Home's groceries row stays in view together
        // with About's text.
        val app = start("*sobre")
        assertTrue(app.shows { "A notes app that keeps your notes as plain Markdown files that you own." in it && "groceries" in it })
        app.tap("Open source licences", last = true)
        // The licences screen lists WorkManager and no longer shows About's tagline, so it has
        // taken About's place.
        assertTrue(app.shows { "WorkManager" in it && "A notes app that keeps your notes as plain Markdown files that you own." !in it })
    }

    @Test
    fun aRequestOnAFreshInstallSeedsQuietlyAndOpens() {
        // A request on an empty vault skips Welcome and opens its screen at once. Yet RalvaZa.md
        // is written and FirstRun is marked, just as Start fresh does.
        val app = start("*config")
        assertTrue(app.shows { "Theme" in it })
        assertTrue(File(vault, "RalvaZa.md").isFile)
        assertTrue(FirstRun.chosen(ctx))
    }

    @Test
    fun homeListsTheVaultOpensAFolderAndGoesBack() {
        file("Projects/plan.md", "# Plan")
        file("groceries.md", "milk")
        // A folder may bear the name of a fixed row of the list.
        file("inicio/a.md", "a")
        val app = start()
        // inicio is listed as an ordinary folder. The groceries row carries a time label and its
        // text milk.
        assertTrue(app.shows { it.containsAll(listOf("Projects", "inicio", "groceries", "Just now · milk")) })
        app.tap("Projects")
        assertTrue(app.shows { "plan" in it })
        // Inside a folder, the root's notes are no longer listed.
        assertFalse("groceries" in app.texts())
        app.back()
        assertTrue(app.shows { "groceries" in it })
    }

    @Test
    fun homeCreatesAFolderRenamesAndTrashesANote() {
        file("Projects/plan.md", "# Plan")
        file("groceries.md", "milk")
        val app = start()
        app.tap("More")
        app.tap("New folder")
        app.type("projects")
        app.tap("Create")
        // The typed name differs from the existing Projects only in case, yet the folder created
        // is projects 2.
        assertTrue("a taken name counts up", app.shows { File(vault, "projects 2").isDirectory })

        app.longPress("groceries")
        app.tap("Rename")
        app.type("Shopping")
        app.tap("Rename", last = true)
        // Rename keeps the content: Shopping.md holds milk and the old file is gone.
        app.awaits("milk") { File(vault, "Shopping.md").readText() }
        assertFalse(File(vault, "groceries.md").exists())

        // The note is pinned before it is deleted, so the last check can show that deleting it
        // also drops its pin.
        app.longPress("Shopping")
        app.tap("Pin")
        app.longPress("Shopping")
        app.tap("Delete")
        app.tap("Delete", last = true)
        assertTrue(app.shows { "Shopping" !in it && !File(vault, "Shopping.md").exists() })
        // The deleted file must turn up somewhere under filesDir/trash/vault. walk searches every
        // depth, so the test does not depend on the path inside the trash.
        assertTrue(app.shows { File(ctx.filesDir, "trash/vault").walk().any { it.name == "Shopping.md" } })
        app.awaits(emptyList<String>()) { Pins.list(ctx, "vault") }
    }

    @Test
    fun homeSortsPinsAndMovesAndTheSortAndPinFollow() {
        file("Projects/plan.md", "# Plan")
        file("a.md", "old", mtime = 1_000_000_000_000)
        file("b.md", "new", mtime = 1_700_000_000_000)
        val app = start()
        // Keeps only the three rows under test, in screen order, so labels and other texts do not
        // affect the comparison.
        fun order() = app.texts().filter { it in setOf("Projects", "a", "b") }
        // The default order puts the folder first, then a, then b.
        app.awaits(listOf("Projects", "a", "b")) { order() }
        app.tap("Sort by")
        app.tap("Date modified")
        // Date modified puts the newer b above a, while the folder stays first.
        app.awaits(listOf("Projects", "b", "a")) { order() }
        app.controller.recreate(); app.idle()
        // The chosen sort survives recreation.
        app.awaits(listOf("Projects", "b", "a")) { order() }

        app.longPress("a")
        app.tap("Pin")
        assertTrue(app.shows { "Pinned" in it })
        app.longPress("a")
        app.tap("Move to…")
        app.tap("Projects", last = true)
        app.tap("Move here")
        assertTrue(app.shows { File(vault, "Projects/a.md").isFile })
        // Moving a pinned note carries its pin, which is now stored under the new relative path.
        app.awaits(listOf("Projects/a.md")) { Pins.list(ctx, "vault") }
    }
}
