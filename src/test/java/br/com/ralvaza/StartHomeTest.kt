package br.com.ralvaza

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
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

/** J01 app shell, J02 start and first run, J03 Home: the app started as the launcher does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class StartHomeTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val vault get() = File(ctx.filesDir, "vault")

    private fun file(rel: String, text: String, mtime: Long = 0) =
        File(vault, rel).apply { parentFile!!.mkdirs(); writeText(text); if (mtime > 0) setLastModified(mtime) }

    private fun start(abrir: String? = null) = AppDriver(abrir).apply { settle() }

    @Test
    fun j01TabsBackRequestsAndRecreationKeepTheScreenStack() {
        file("Projects/plan.md", "# Plan")
        file("groceries.md", "milk")
        val app = start()
        app.tapAny("Tasks")
        assertTrue("Open tasks" in app.all())
        app.back()
        assertTrue("back from a tab returns to Home", "groceries" in app.all())

        app.controller.newIntent(Intent().putExtra("abrir", "*config")); app.settle()
        assertTrue("Theme" in app.all())
        app.back()
        app.tapAny("Projects")
        app.controller.recreate(); app.settle()
        assertTrue("plan" in app.all())
        app.back()
        assertTrue("groceries" in app.all())
    }

    @Test
    @Config(qualifiers = "w900dp-h700dp")
    fun j01WideScreenShowsTheListBesideTheNote() {
        file("Projects/plan.md", "# Plan")
        file("groceries.md", "milk")
        val app = start()
        assertTrue("Select a note to open it here." in app.all())
        app.tapAny("groceries")
        assertTrue("Edit" in app.all() && "Projects" in app.all())
        // A folder opened from the list replaces the list and keeps the open note beside it.
        app.tapAny("Projects")
        assertTrue("plan" in app.all() && "Edit" in app.all())
    }

    @Test
    fun j02FreshInstallWelcomesAndStartFreshSeedsTheWelcomeNote() {
        val app = start()
        assertTrue("Welcome" in app.all())
        assertFalse("Files" in app.all())
        app.tapAny("Start fresh")
        assertTrue(File(vault, "RalvaZa.md").readText().startsWith("# RalvaZa\n"))
        assertTrue(FirstRun.chosen(ctx))
        assertTrue("Files" in app.all() && "RalvaZa" in app.all())
    }

    @Test
    fun j02ImportingAZipOnTheWelcomeScreenFillsTheVault() {
        val zip = File(ctx.cacheDir, "notes.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            for ((name, text) in listOf("notes/a.md" to "# A", "notes/sub/b.md" to "# B", "notes/.git/config" to "x")) {
                z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry()
            }
        }
        val app = start()
        app.tapAny("Import ZIP file")
        val asked = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals("application/zip", asked.intent.type)
        shadowOf(app.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        app.settle()
        assertEquals("Imported 2 files.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("a.md", "sub/b.md"), vault.walk().filter { it.isFile }.map { it.relativeTo(vault).path }.sorted().toList())
        assertTrue("sub" in app.all() && "a" in app.all())
        assertTrue(FirstRun.chosen(ctx))
    }

    @Test
    fun j02ARequestOnAFreshInstallSeedsQuietlyAndOpens() {
        val app = start("*config")
        assertTrue("Theme" in app.all())
        assertTrue(File(vault, "RalvaZa.md").isFile)
        assertTrue(FirstRun.chosen(ctx))
    }

    @Test
    fun j03HomeListsTheVaultOpensAFolderAndGoesBack() {
        file("Projects/plan.md", "# Plan")
        file("groceries.md", "milk")
        val app = start()
        assertTrue(app.all().containsAll(listOf("Projects", "groceries", "Just now · milk")))
        app.tapAny("Projects")
        assertTrue("plan" in app.all())
        assertFalse("groceries" in app.all())
        app.back()
        assertTrue("groceries" in app.all())
    }

    @Test
    fun j03HomeCreatesAFolderRenamesAndTrashesANote() {
        file("Projects/plan.md", "# Plan")
        file("groceries.md", "milk")
        val app = start()
        app.tapAny("More")
        app.tapAny("New folder")
        app.type("projects")
        app.tapAny("Create")
        assertTrue("a taken name counts up", File(vault, "projects 2").isDirectory)

        app.longPress("groceries")
        app.tapAny("Rename")
        app.type("Shopping")
        app.tapAny("Rename", last = true)
        assertEquals("milk", File(vault, "Shopping.md").readText())
        assertFalse(File(vault, "groceries.md").exists())

        app.longPress("Shopping")
        app.tapAny("Pin")
        app.longPress("Shopping")
        app.tapAny("Delete")
        app.tapAny("Delete", last = true)
        assertFalse(File(vault, "Shopping.md").exists())
        assertTrue(File(ctx.filesDir, "trash/vault").walk().any { it.name == "Shopping.md" })
        assertFalse("Shopping" in app.all())
        assertEquals(emptyList<String>(), Pins.list(ctx, "vault"))
    }

    @Test
    fun j03HomeSortsPinsAndMovesAndTheSortAndPinFollow() {
        file("Projects/plan.md", "# Plan")
        file("a.md", "old", mtime = 1_000_000_000_000)
        file("b.md", "new", mtime = 1_700_000_000_000)
        val app = start()
        fun order() = app.all().filter { it in setOf("Projects", "a", "b") }
        assertEquals(listOf("Projects", "a", "b"), order())
        app.tapAny("Sort by")
        app.tapAny("Date modified")
        assertEquals(listOf("Projects", "b", "a"), order())
        app.controller.recreate(); app.settle()
        assertEquals(listOf("Projects", "b", "a"), order())

        app.longPress("a")
        app.tapAny("Pin")
        assertTrue("Pinned" in app.all())
        app.longPress("a")
        app.tapAny("Move to…")
        app.tapAny("Projects", last = true)
        app.tapAny("Move here")
        assertTrue(File(vault, "Projects/a.md").isFile)
        assertEquals(listOf("Projects/a.md"), Pins.list(ctx, "vault"))
    }
}

/** Compose roots of every window: the activity's, dialogs' and popups'. */
private fun composeRoots(): List<RootForTest> {
    val wmg = Class.forName("android.view.WindowManagerGlobal")
    val views = wmg.getDeclaredField("mViews").apply { isAccessible = true }
        .get(wmg.getMethod("getInstance").invoke(null)) as List<*>
    fun find(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return views.mapNotNull { find(it as View) }
}

private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
private fun allNodes() = composeRoots().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
/**
 * Runs the main looper (bounded: an open popup asks for frames without end), lays out every
 * Compose root (a device does that while drawing, which Robolectric skips) and gives the app's
 * background work time, until the screen has stayed the same for a while.
 */
private fun AppDriver.settle() {
    var same = 0
    var before: List<String>? = null
    for (round in 0 until 200) {
        val looper = shadowOf(Looper.getMainLooper())
        var n = 0
        while (!looper.isIdle && n++ < 200) looper.runOneTask()
        composeRoots().forEach { it.measureAndLayoutForTest() }
        val now = all()
        same = if (now == before) same + 1 else 0
        if (round >= 10 && same >= 8) return
        before = now
        Thread.sleep(20)
    }
}

/** Texts and descriptions of every window, in tree order. */
private fun AppDriver.all(): List<String> = allNodes().flatMap { it.labels() }

private fun AppDriver.back() { activity.onBackPressedDispatcher.onBackPressed(); settle() }

private fun AppDriver.act(label: String, last: Boolean, key: androidx.compose.ui.semantics.SemanticsPropertyKey<androidx.compose.ui.semantics.AccessibilityAction<() -> Boolean>>) {
    val hits = allNodes().filter { label in it.labels() }.let { if (last) it.reversed() else it }
    val node = hits.firstNotNullOfOrNull { h -> generateSequence(h) { it.parent }.firstOrNull { it.config.getOrNull(key) != null } }
        ?: error("nothing shows \"$label\" with ${key.name} in ${all()}")
    node.config[key].action!!.invoke()
    settle()
}

/** Taps the first (or [last]) node showing [label], in any window. */
private fun AppDriver.tapAny(label: String, last: Boolean = false) = act(label, last, SemanticsActions.OnClick)

private fun AppDriver.longPress(label: String) = act(label, false, SemanticsActions.OnLongClick)

/** Replaces the text of the last text field on screen (the open dialog's). */
private fun AppDriver.type(text: String) {
    allNodes().last { it.config.getOrNull(SemanticsActions.SetText) != null }
        .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    settle()
}
