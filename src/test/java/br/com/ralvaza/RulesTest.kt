/*
 * Checks pure rules without Android: natural name order, trash expiry, backup naming and pruning,
 * share routing and free note names.
 */
package br.com.ralvaza

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime

class RulesTest {
    @Test
    fun naturalOrderSortsDigitRunsByValueAndIgnoresCase() {
        // Digit runs compare by value, so "file9" comes before "file10", and "B2" sorts after "a1"
        // regardless of case.
        assertEquals(listOf("a01", "a1", "B2", "file9", "file10"),
            listOf("file10", "B2", "a1", "file9", "a01").sortedWith(NaturalOrder))
    }

    @Test
    fun trashKeepsThirtyDaysAndCountsRemainingDaysUp() {
        val day = 86_400_000L
        // The cutoff is exactly 30 days before the given time.
        assertEquals(1_000L * day - 30 * day, TrashRules.cutoff(1_000L * day))
        // Days are counted up: 1 ms after 0 still shows 30, 1 ms short of 30 days shows 1, and
        // exactly 30 days shows 0.
        assertEquals(30, TrashRules.daysLeft(0, 1))
        assertEquals(1, TrashRules.daysLeft(0, 30 * day - 1))
        assertEquals(0, TrashRules.daysLeft(0, 30 * day))
        assertEquals(".garden/viagem", TrashRules.folderOf(".garden/viagem/gol.md"))
        assertEquals("", TrashRules.folderOf("gol.md"))
    }

    @Test
    fun backupsKeepTheNewestCopiesOfTheirOwnSpaceOnly() {
        val t = LocalDateTime.of(2026, 8, 28, 19, 30, 0)
        // The space name becomes a hyphenated slug, and the time is written as yyyyMMdd-HHmmss.
        assertEquals("RalvaZa-meu-espaco-9f3a-20260828-193000.zip", BackupRules.fileName("meu espaco", "9f3a", t))
        val mine = (1..7).map { BackupRules.fileName("a", "id1", t.plusDays(it.toLong())) }
        val other = BackupRules.fileName("a", "id2", t)
        val gone = BackupRules.toDelete(mine + other + "MyRalvaZa-a-id1-20200101-000000.zip", "id1")
        // Of seven copies of its own space, the two oldest go; the other space's copy and the name
        // with another prefix are left.
        assertEquals(mine.take(2).toSet(), gone.toSet())
        // With keep = 0 the newest copy still stays.
        assertEquals(mine.dropLast(1).toSet(), BackupRules.toDelete(mine, "id1", keep = 0).toSet())
        // A name with nothing usable falls back to "espaco".
        assertEquals("espaco", BackupRules.slug("  !! "))
        // Cut at 40 characters, the name still loses the hyphen it would end with.
        assertEquals("a".repeat(39), BackupRules.slug("a".repeat(39) + " b"))
        // The "primary:" volume prefix is dropped.
        assertEquals("Documents/Notes", BackupRules.folderLabel("primary:Documents/Notes"))
    }

    @Test
    fun sharedTextBecomesADailyLineUnlessItIsLongOrMultiline() {
        assertEquals(ShareRules.Daily("Foo bar"), ShareRules.route("Foo", "Foo bar", "s"))
        assertEquals(ShareRules.Daily("Title — body"), ShareRules.route("Title", "body", "s"))
        val url = "https://example.org/" + "x".repeat(400)
        assertEquals(ShareRules.Daily(url), ShareRules.route(null, url, "s"))
        assertNull(ShareRules.route(" ", "", "s"))
        assertTrue(ShareRules.route("Title", "one\ntwo", "s") is ShareRules.NewNote)
    }

    @Test
    fun freeNameCountsUpPastTakenNamesIgnoringCase() {
        assertEquals("Note", NoteName.free("Note", "md", listOf("other.md")))
        // "note.MD" takes "Note" regardless of case and "Note 2" is taken, so 3 is next.
        assertEquals("Note 3", NoteName.free("Note", "md", listOf("note.MD", "Note 2.md")))
    }
}
