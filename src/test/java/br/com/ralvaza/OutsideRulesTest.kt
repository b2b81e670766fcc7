/*
 * Runs the rules behind reminders, the widget queue, the widget snapshot and shares under
 * Robolectric, with notes written as plain files under the app's "vault" folder. Most cases call
 * the planners directly with fixed clocks and UTC. The reminder and widget-queue cases open a real
 * Vault over those files, and close() shuts whatever Vault.aberto holds after each test, so the
 * next test opens a new one. Notifications are read back through the shadow NotificationManager,
 * and the tests flip its permission switch.
 */
package br.com.ralvaza

import android.app.NotificationManager
import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset

/** The rules the reminders, the widget and shares rest on. */
@RunWith(RobolectricTestRunner::class)
class OutsideRulesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val root get() = File(ctx.filesDir, "vault")
    private val avisos get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /**
     * Creates any missing parent folders and then overwrites the file, so a second call replaces
     * the note's whole text.
     */
    private fun note(rel: String, text: String) = File(root, rel).apply { parentFile!!.mkdirs(); writeText(text) }

    private fun open(): Vault {
        // Fills in nativeLibraryDir under dataDir when the runner leaves it null, before
        // Vault.open runs.
        ctx.applicationInfo.let { it.nativeLibraryDir = it.nativeLibraryDir ?: it.dataDir + "/lib" }
        return runBlocking { Vault.open(ctx) }
    }

    @After
    fun close() = runBlocking { Vault.aberto?.close(); Unit }

    @Test
    fun remindersArePlannedAtTheirTimeOrNineWithin24HoursAndTheEarliestFifty() {
        val dia = LocalDate.of(2026, 3, 10)
        val agora = dia.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
        fun r(due: String, time: String = "") = SnapshotReminder("$due $time", "t", "", due, time)
        // The inputs go in latest first and the expected list is ascending, so the plan orders
        // reminders by firing time.
        val plano = ReminderPlan.plan(
            listOf(r("2026-03-12"), r("2026-03-11", "07:45"), r("2026-03-10", "08:00"), r("2026-03-09", "11:00"), r("ontem")),
            agora, ZoneOffset.UTC,
        )
        // 4 h late fires now, 25 h late and unreadable are dropped, no time is 9:00.
        assertEquals(listOf(dia.atTime(12, 0), dia.plusDays(1).atTime(7, 45), dia.plusDays(2).atTime(9, 0)),
            plano.map { java.time.Instant.ofEpochMilli(it.atMillis).atZone(ZoneOffset.UTC).toLocalDateTime() })
        // Sixty dated reminders, from dia+60 down to dia+1, none with a time, handed over latest
        // first.
        val muitos = (60 downTo 1).map { r(dia.plusDays(it.toLong()).toString()) }
        // The first planned one is tomorrow's, so the plan sorts before it cuts the list down to
        // MAX.
        assertEquals(dia.plusDays(1).toString(), ReminderPlan.plan(muitos, agora, ZoneOffset.UTC).first().reminder.due)
        assertEquals(ReminderPlan.MAX, ReminderPlan.plan(muitos, agora, ZoneOffset.UTC).size)

        // A task's one-digit hour reaches the plan as a time it reads, not as the 9:00 default.
        note("Agenda.md", "- [ ] Dentista \uD83D\uDCC5 ${LocalDate.now().plusDays(2)} ⏰ 8:30\n")
        // The due date is two days out, inside upcoming, and the time comes back zero-padded.
        val proximo = runBlocking { open().reminders(java.time.LocalDateTime.now(), "[]") }.upcoming.single()
        assertEquals("08:30", proximo.time)
    }

    @Test
    fun aDueReminderIsNotifiedOnceAndWithoutPermissionNothingShowsButTheAppAsks() {
        // Due yesterday, with no time.
        note("Contas.md", "- [ ] Pagar a água \uD83D\uDCC5 ${LocalDate.now().minusDays(1)}\n")
        val v = open()
        // Gives false while notifications are allowed; the later case gives true when they are
        // off.
        assertFalse(runBlocking { Reminders.check(ctx, v) })
        // A task due yesterday is labelled "(today)".
        assertEquals(listOf("\u2022 Pagar a água (today)"), avisos.allNotifications.map { it.extras.getCharSequence("android.text").toString() })
        runBlocking { Reminders.check(ctx, v) }
        // A second check finds the same task and posts nothing new.
        assertEquals(1, avisos.allNotifications.size)
        val alarme = Intent(ctx, ReminderReceiver::class.java).putExtra("title", "Pagar a água").putExtra("key", "Contas.md|Pagar a água||")
        // Two deliveries of an alarm with the same key add a single notification, bringing the
        // count to 2.
        ReminderReceiver().onReceive(ctx, alarme)
        ReminderReceiver().onReceive(ctx, alarme)
        assertEquals(2, avisos.allNotifications.size)

        avisos.setNotificationsEnabled(false)
        note("Contas.md", "- [ ] Pagar o gás \uD83D\uDCC5 ${LocalDate.now().minusDays(1)}\n")
        assertTrue(runBlocking { Reminders.check(ctx, v) })
        // putExtra changes the same Intent, so this delivery carries the new key "outra", yet
        // nothing posts while notifications are off.
        ReminderReceiver().onReceive(ctx, alarme.putExtra("key", "outra"))
        assertEquals(2, avisos.allNotifications.size)
        avisos.setNotificationsEnabled(true)
        runBlocking { Reminders.check(ctx, v) }
        assertEquals(3, avisos.allNotifications.size) // kept for when notifications are allowed
    }

    @Test
    fun theWidgetQueueChecksWhatItFindsKeepsOtherSpacesAndDropsTheRest() {
        note("Casa.md", "- [ ] Regar\n- [ ] Lavar\n- [ ] Lavar\n")
        // A second space; a queued op must carry its id to be kept.
        val outro = Spaces.add(ctx, "Trabalho")
        listOf(
            WidgetOp("vault", "Casa.md", 1, "Regar"),
            WidgetOp("vault", "Casa.md", 9, "Lavar"), // two open "Lavar": which one is unknown
            WidgetOp("vault", "Casa.md", 3, "Lavar"), // the same line decides
            WidgetOp(outro.id, "Plano.md", 1, "Ligar"),
            WidgetOp("apagado", "X.md", 1, "Y"),
        ).forEach { WidgetQueue.add(ctx, it) }
        // Applies the queue to the opened "vault" space and leaves what remains in
        // fila_widget.json under noBackupFilesDir.
        runBlocking { WidgetQueue.apply(ctx, open()) }
        assertEquals("- [x] Regar\n- [ ] Lavar\n- [x] Lavar\n", File(root, "Casa.md").readText())
        assertEquals(listOf(WidgetOp(outro.id, "Plano.md", 1, "Ligar")),
            WidgetQueue.decode(File(ctx.noBackupFilesDir, "fila_widget.json").readText()))
    }

    @Test
    fun theSnapshotHidesTasksAndPinsWhileLockedAndReadsBackWhatItWrote() {
        // Seven open tasks, one per note n1..n7, with a total of 7.
        val abertas = OpenTasks(7, (1..7).map { NoteTodo("n$it.md", it, "t$it", "") })
        val lembrete = Reminder("k", "t1", "", "2026-05-01", "10:00", "n1.md")
        val s = Snapshot.build("vault", false, abertas, listOf("a.md", "b.md", "c.md", "d.md"), listOf(lembrete))
        // Of 7 tasks only 5 are carried and of 4 pins only 3, while the total keeps 7.
        assertEquals(listOf(7, 5, 3), listOf(s.total, s.tasks.size, s.pins.size))
        assertEquals(s, Snapshot.decode(s.encode()))
        // Removing "t1" of n1.md lowers the total to 6 and the shown tasks to 4, and the reminder
        // on that note and title goes with it.
        val sem = s.withoutTask("n1.md", "t1")
        assertEquals(listOf(6, 4, 0), listOf(sem.total, sem.tasks.size, sem.reminders.size))
        val trancado = Snapshot.build("vault", true, abertas, listOf("a.md"), listOf(lembrete))
        // When locked, the total, tasks and pins are emptied but the reminder stays.
        assertEquals(listOf(0, 0, 0, 1), listOf(trancado.total, trancado.tasks.size, trancado.pins.size, trancado.reminders.size))
        // An encoding marked version 2 decodes to null.
        assertNull(Snapshot.decode(s.encode().replace("\"v\":1", "\"v\":2")))
        // With the same 4 and 2, height 300 gives 3 to 1 and height 180 gives 2 to 0.
        assertEquals(3 to 1, WidgetLayout.rows(300, 4, 2))
        assertEquals(2 to 0, WidgetLayout.rows(180, 4, 2))
    }

    @Test
    fun sharesRouteShortLinesAndLinksToTodayAndLongTextToANote() {
        // A title and a text join with " — ".
        assertEquals(ShareRules.Daily("Artigo — leia depois"), ShareRules.route("Artigo", "leia depois", ""))
        // When the text already starts with the title, only the text is kept.
        assertEquals(ShareRules.Daily("Foo bar"), ShareRules.route("Foo", "Foo bar", ""))
        val url = "https://exemplo.org/" + "a".repeat(400)
        // A link of 420 characters still goes to the daily note.
        assertEquals(ShareRules.Daily(url), ShareRules.route(null, url, ""))
        // Forty words on one line, 320 characters, become a new note.
        assertTrue(ShareRules.route(null, "palavra ".repeat(40), "") is ShareRules.NewNote)
        assertTrue(ShareRules.route(null, "um\ndois", "") is ShareRules.NewNote)
        // A blank title and a blank text give null.
        assertNull(ShareRules.route(" ", "  ", ""))
    }
}
