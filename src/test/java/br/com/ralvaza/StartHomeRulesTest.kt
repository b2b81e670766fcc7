/*
 * Checks the pure rules under the app shell by calling them directly, with no activity launched.
 * The rules covered are the first-run decision and when each first-run path counts as finished,
 * how panes split on wide screens and how tabs rebuild the screen stack, saving and restoring that
 * stack, picking a viewer by file extension, the pin list, and folder sorting. Each test builds
 * plain values and compares the results with assertEquals.
 */
package br.com.ralvaza

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.SaverScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the app shell, start and Home: first-run decision, panes and tabs, the saved screen stack, viewers, pins, sort. */
@RunWith(RobolectricTestRunner::class)
class StartHomeRulesTest {
    @Test
    fun firstRunShowsOnlyForTheLoneEmptyStartSpaceAndARequestSeedsInstead() {
        // With the baseline arguments the first run is shown. Setting only the last flag to true
        // seeds the welcome note instead.
        assertEquals(FirstRun.Decision.Show, FirstRun.decide(false, 1, true, true, false))
        assertEquals(FirstRun.Decision.SeedWelcome, FirstRun.decide(false, 1, true, true, true))
        // Setting the first flag, raising the count to 2, or clearing the third flag each gives
        // Nothing.
        assertEquals(FirstRun.Decision.Nothing, FirstRun.decide(true, 1, true, true, false))
        assertEquals(FirstRun.Decision.Nothing, FirstRun.decide(false, 2, true, true, false))
        assertEquals(FirstRun.Decision.Nothing, FirstRun.decide(false, 1, false, true, false))
        // With the fourth flag false, the result is Nothing even though the last flag is true.
        assertEquals(FirstRun.Decision.Nothing, FirstRun.decide(false, 1, true, false, true))
        assertTrue(FirstRun.finishes(FirstRun.Path.Fresh))
        // The Computer path only finishes once cloned is true.
        assertFalse(FirstRun.finishes(FirstRun.Path.Computer))
        assertTrue(FirstRun.finishes(FirstRun.Path.Computer, cloned = true))
        // A Zip import finishes only once at least one item was imported. Zero is not enough.
        assertFalse(FirstRun.finishes(FirstRun.Path.Zip, imported = 0))
        assertTrue(FirstRun.finishes(FirstRun.Path.Zip, imported = 1))
    }

    @Test
    fun panesPairANoteWithTheNearestListAndTabsGoOverHome() {
        val home = Screen.Folder("")
        val a = Screen.Folder("a")
        val x = Screen.Note("x.md")
        // A narrow screen never splits.
        assertNull(Panes.split(listOf(home, x), wide = false))
        // On a wide screen the note pairs with the nearest list below it, here folder a, not Home.
        assertEquals(Panes.Split(a, x), Panes.split(listOf(home, a, x), wide = true))
        assertEquals(Panes.Split(a, null), Panes.split(listOf(home, a), wide = true))
        // Settings is no list, so there is nothing to split.
        assertNull(Panes.split(listOf(home, Screen.Settings), wide = true))
        // Opening a list while a note is showing puts the list in before the note.
        assertEquals(listOf(home, a, x), Panes.openFromList(listOf(home, x), a))
        // Opening another note replaces the current one.
        assertEquals(listOf(home, Screen.Note("y.md")), Panes.openFromList(listOf(home, x), Screen.Note("y.md")))
        assertEquals(listOf(home, x), Panes.openFromList(listOf(home, x), home))
        // Opening a note from a screen that is no list appends the note.
        assertEquals(listOf(Screen.Settings, x), Panes.openFromList(listOf(Screen.Settings), x))
        assertTrue(Panes.isWide(600, 480))
        // Only the width counts, against a limit of 600 dp. A height of 900 does not help a width
        // of 599.
        assertFalse(Panes.isWide(599, 900))
        assertEquals(280, Panes.listWidthDp(600))
        assertEquals(380, Panes.listWidthDp(1000))

        // Choosing a tab keeps Home and replaces everything above it with that tab's screen.
        assertEquals(listOf(home, Screen.Tasks), Nav.select(listOf(home, a, Screen.Search), Tab.Tasks))
        assertEquals(listOf(home), Nav.select(listOf(home, a), Tab.Home))
        assertEquals(listOf(home, Screen.Search), Nav.select(listOf(home, Screen.Search), Tab.Search))
    }

    @Test
    fun theScreenStackSurvivesSavingForEveryKindAndDropsWhatItCannotRead() {
        val every = listOf(
            Screen.Spaces, Screen.Folder("d"), Screen.Note("n.md", "Intro", true, "milk"), Screen.Code("c.kt", true),
            Screen.Base("b.lnq"), Screen.Image("i.png"), Screen.Canvas("c.canvas"), Screen.Board("t.lnt"),
            Screen.Notebook("n.lnb"), Screen.Pdf("p.pdf"), Screen.Audio("a.m4a"), Screen.Secure("s.lne"),
            Screen.Repos("acc"), Screen.Tasks, Screen.Help("start"), Screen.Task("t.lnt", "g1"), Screen.Calendar,
            Screen.Flash, Screen.Accounts, Screen.Search, Screen.Desktop("d.lnc"), Screen.Settings, Screen.Tags("x"),
            Screen.Sync, Screen.NewNote("d", 42L, "Name"), Screen.Cloud, Screen.Table("t.csv"),
            Screen.TableDoc("t.lnd"), Screen.Trash,
        )
        // SaverScope { true } accepts every value, so the whole stack is saved.
        val saved = with(ScreenStackSaver) { SaverScope { true }.save(mutableStateListOf<Screen>().apply { addAll(every) }) }
        assertEquals(every, ScreenStackSaver.restore(saved!!)!!.toList())
        // Entries are kept only if they decode to a known screen. An unknown kind, a missing kind
        // or text that is no JSON are dropped.
        val mixed = listOf(encode(Screen.Folder("kept")), "{\"k\":\"gone\"}", "{\"p\":\"x\"}", "not json")
        assertEquals(listOf(Screen.Folder("kept")), ScreenStackSaver.restore(mixed)!!.toList())
    }

    @Test
    fun screenForPicksTheViewerByExtensionAndOnlyNotesTakeTheAnchor() {
        // Only notes keep the anchor. The same "Intro" is dropped for a TableDoc.
        assertEquals(Screen.Note("a/b.md", "Intro"), screenFor("a/b.md", "Intro"))
        // Extensions match regardless of case, so "x.LND" still gives a TableDoc.
        assertEquals(Screen.TableDoc("x.LND"), screenFor("x.LND", "Intro"))
        assertEquals(Screen.Board("q.lnt"), screenFor("q.lnt"))
        assertEquals(Screen.Notebook("n.Lnb"), screenFor("n.Lnb"))
        assertEquals(Screen.Image("p.JPG"), screenFor("p.JPG"))
        assertEquals(Screen.Base("v.lnq"), screenFor("v.lnq"))
        assertEquals(Screen.Code("log.txt"), screenFor("log.txt"))
        // An unknown extension gives null, meaning no viewer.
        assertNull(screenFor("blob.bin"))
    }

    @Test
    fun pinsFollowRenamesAndTrashAndKeepTheNewestFew() {
        assertEquals(listOf("a", "b"), PinList.toggle(listOf("a"), "b"))
        assertEquals(listOf("b"), PinList.toggle(listOf("a", "b"), "a"))
        val full = (1..PinList.MAX).map { "n$it" }
        // Adding to a full list drops the first and oldest pin.
        assertEquals(full.drop(1) + "new", PinList.toggle(full, "new"))
        // "a" becomes "c" and "a/b" becomes "c/b". The existing "c" is not repeated, and "ab" is
        // left alone because only a slash marks a child.
        assertEquals(listOf("c", "c/b", "ab"), PinList.rename(listOf("a", "a/b", "c", "ab"), "a", "c"))
        // Forgetting "a" also removes its child "a/b", but not "ab".
        assertEquals(listOf("ab"), PinList.forget(listOf("a", "a/b", "ab"), "a"))
    }

    @Test
    fun folderSortKeepsFoldersFirstAndOrdersByDateNewestFirst() {
        // The folder has the oldest mtime but stays first under every sort.
        val dir = Entry("d", true, mtime = 1)
        val pkg = Entry("t.lnt", true, mtime = 5)
        val old = Entry("a.md", false, mtime = 2, created = 9)
        val new = Entry("b.md", false, mtime = 3)
        val list = listOf(old, pkg, new, dir)
        assertEquals(listOf(dir, old, pkg, new), FolderSort.Name.apply(list))
        // By modification time, newest first: 5, then 3, then 2.
        assertEquals(listOf(dir, pkg, new, old), FolderSort.Modified.apply(list))
        // a.md, whose created value is 9, comes first. The others follow in the same order as by
        // modification time.
        assertEquals(listOf(dir, old, pkg, new), FolderSort.Created.apply(list))
        // An unknown key falls back to sorting by name.
        assertEquals(FolderSort.Name, FolderSort.of("unknown"))
        assertEquals(FolderSort.Created, FolderSort.of(FolderSort.Created.key))
    }
}
