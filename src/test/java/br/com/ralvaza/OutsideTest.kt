/*
 * Drives the app's entry points that Android triggers from outside (alarms, notifications, the
 * home-screen widget, a quick-settings tile, a pinned shortcut and shares) through AppDriver,
 * against notes in the "vault" folder. Most tests write notes, start the app, then use
 * leaveAndCome to stop and restart it. While it is stopped they check what the stop stored: the
 * snapshot in SnapshotStore, the scheduled alarms and the widget's views. A screen is chosen
 * through the "abrir" extra, which comes from a widget button, the tile's PendingIntent or a new
 * intent to the running activity. finish() tears the driver down after a test only when the test
 * made one.
 */
package br.com.ralvaza

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.provider.MediaStore
import android.service.quicksettings.TileService
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

/** The parts other parts of Android start: reminders, the widget, quick capture and shares. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OutsideTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val vault get() = File(ctx.filesDir, "vault")

    private lateinit var app: AppDriver

    @After
    fun finish() { if (::app.isInitialized) app.finish() }

    private fun note(rel: String, text: String) = File(vault, rel).apply { parentFile!!.mkdirs(); writeText(text) }

    private fun start(abrir: String? = null) {
        app = AppDriver(abrir)
        assertTrue(app.shows { "Home" in it })
    }

    /**
     * Needs Vault.aberto to be open; todayNote gives a path relative to the vault folder.
     */
    private fun today(): File = File(vault, runBlocking { Vault.aberto!!.todayNote() })

    /** The app leaves the screen (onStop) and comes back, as when the person goes Home. */
    private fun leaveAndCome(back: () -> Unit) {
        // The work done on stop is checked inside back, before the activity restarts.
        app.controller.pause().stop()
        back()
        app.controller.restart().resume()
    }

    @Test
    fun aDueTaskGetsAnAlarmWhenTheAppStopsAndTheAlarmPostsANotification() {
        val amanha = LocalDate.now().plusDays(1)
        note("Contas.md", "# Contas\n\n- [ ] Pagar a luz \uD83D\uDCC5 $amanha ⏰ 10:00\n")
        start()
        val alarmes = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        leaveAndCome {
            // Waits until the stop has stored a snapshot, whose only reminder is this task.
            assertEquals("Pagar a luz", app.until { SnapshotStore.load(ctx) }.reminders.single().title)
            val alarme = alarmes.scheduledAlarms.single()
            // A single alarm, set for 10:00 tomorrow in the device's zone.
            assertEquals(amanha.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarme.triggerAtTime)
            // Fires the alarm's PendingIntent as the system would, which posts the notification.
            alarme.operation!!.send()
            val aviso = app.until { avisos.allNotifications.firstOrNull() }
            assertEquals("\u2022 Pagar a luz (10:00)", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            // Tapping the notification opens Contas.md through the "abrir" extra.
            assertEquals("Contas.md", shadowOf(aviso.contentIntent!!).savedIntent.getStringExtra("abrir"))
        }
    }

    @Test
    fun withTheTasksFeatureOffABoardCardsReminderStaysQuiet() {
        val ontem = LocalDate.now().minusDays(1)
        note("Contas.md", "# Contas\n\n- [ ] Pagar a luz \uD83D\uDCC5 $ontem\n")
        // A board card due yesterday, in the same vault.
        note("Pomar.lnt/board.json", """{"format":1,"statuses":[{"id":1,"name":"To do"},{"id":2,"name":"Done","done":true}],""" +
            """"tasks":[{"id":1,"guid":"g-podar","title":"Podar laranjeira","status":1,"due":"$ontem"}]}""")
        // The Tasks feature is saved as off before the app starts.
        AppSettingsStore.save(ctx, AppSettings(disabled = setOf(Feature.Tasks)))
        start()
        val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        leaveAndCome {
            app.until { SnapshotStore.load(ctx) }
            // Only the note task notifies; the board card raises nothing.
            assertEquals(listOf("\u2022 Pagar a luz (today)"),
                avisos.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
        }
    }

    @Test
    fun theWidgetShowsTasksAndPinsAndItsDoneBoxChecksTheTaskWhenTheAppNextRuns() {
        note("Casa.md", "# Casa\n\n- [ ] Regar as plantas\n")
        note("Ideias.md", "# Ideias\n")
        // Pins Ideias.md in the "vault" space before the app runs.
        Pins.toggle(ctx, "vault", "Ideias.md")
        val manager = AppWidgetManager.getInstance(ctx)
        val widgets = shadowOf(manager)
        val id = widgets.createWidget(QuickWidget::class.java, R.layout.widget_quick)
        // A height of 300 leaves room for rows of tasks and pins.
        manager.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300) })
        fun texto(v: Int) = widgets.getViewFor(id).findViewById<TextView>(v).text.toString()
        start()
        leaveAndCome {
            app.until { texto(R.id.widget_text_1) == "Regar as plantas" }
            // The pin shows the note's name without ".md".
            assertEquals("Ideias", texto(R.id.widget_pin_1))
            widgets.getViewFor(id).findViewById<View>(R.id.widget_box_1).performClick()
            assertTrue(app.until { widgets.getViewFor(id).findViewById<View>(R.id.widget_task_1).visibility == View.GONE })
        }
        // After the restart the note is still unchanged, because the tick is not yet written.
        assertEquals("# Casa\n\n- [ ] Regar as plantas\n", File(vault, "Casa.md").readText())
        app.finish()
        // A new start of the app writes "[x]" into the note.
        start()
        app.until { File(vault, "Casa.md").readText() == "# Casa\n\n- [x] Regar as plantas\n" }
    }

    /** What the widget's [button] asks the app to open, as the launcher sends it. */
    private fun widgetButton(button: Int): String? {
        // A new widget instance, clicked without the app running; the extra is read off the
        // activity it launches, and the result then feeds start().
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = widgets.createWidget(QuickWidget::class.java, R.layout.widget_quick)
        widgets.getViewFor(id).findViewById<View>(button).performClick()
        return shadowOf(ctx).nextStartedActivity.getStringExtra("abrir")
    }

    @Test
    fun theWidgetsPhotoButtonTakesAPhotoIntoTodaysNote() {
        note("Casa.md", "# Casa\n")
        start(widgetButton(R.id.widget_photo))
        // Waits for the app to launch the camera for a result, skipping other started activities.
        val camera = app.until { shadowOf(app.activity).nextStartedActivityForResult?.takeIf { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE } }
        // The app chooses where the camera writes, and the test writes two bytes there as a camera
        // would.
        val foto = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        ctx.contentResolver.openOutputStream(foto)!!.use { it.write(byteArrayOf(7, 8)) }
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        // Once the result is back, today's note embeds the file under the uri's last segment.
        app.until { today().readText().contains("![[${foto.lastPathSegment}]]") }
        // The photo sits in the same folder as today's note, with its bytes intact.
        assertEquals(listOf<Byte>(7, 8), File(today().parentFile, foto.lastPathSegment!!).readBytes().toList())
    }

    @Test
    fun theWidgetsNewTaskButtonSavesATaskWithTheDueDateFoundInItsText() {
        note("Casa.md", "# Casa\n")
        start(widgetButton(R.id.widget_new_task))
        // "amanhã" in the text becomes tomorrow's due date.
        app.type("Pagar a luz amanhã")
        app.tap("Save", last = true)
        app.until { today().readText().contains("- [ ] Pagar a luz \uD83D\uDCC5 ${LocalDate.now().plusDays(1)}") }
    }

    @Test
    fun aWidgetTickReachesTheNoteWhenTheRunningAppStopsAgain() {
        note("Casa.md", "# Casa\n\n- [ ] Regar as plantas\n")
        val manager = AppWidgetManager.getInstance(ctx)
        val widgets = shadowOf(manager)
        val id = widgets.createWidget(QuickWidget::class.java, R.layout.widget_quick)
        manager.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300) })
        start()
        leaveAndCome {
            app.until { widgets.getViewFor(id).findViewById<TextView>(R.id.widget_text_1).text.toString() == "Regar as plantas" }
            widgets.getViewFor(id).findViewById<View>(R.id.widget_box_1).performClick()
            assertTrue(app.until { widgets.getViewFor(id).findViewById<View>(R.id.widget_task_1).visibility == View.GONE })
        }
        // The tick made while the app was stopped reaches the note on the next stop, and the new
        // snapshot then counts 0 open tasks.
        leaveAndCome {
            app.awaits("# Casa\n\n- [x] Regar as plantas\n") { File(vault, "Casa.md").readText() }
            app.awaits(0) { SnapshotStore.load(ctx)?.total }
        }
    }

    @Test
    fun todayAskedOfTheRunningAppOpensOverAnOpenNote() {
        note("Casa.md", "# Casa\n")
        // Opens Casa.md at launch instead of Home, so start() is not used.
        app = AppDriver("Casa.md")
        app.sees { "Edit" in it }
        app.controller.newIntent(Intent().putExtra("abrir", "*hoje"))
        // Today's note, named by its date, now shows over Casa.md.
        app.sees { "${LocalDate.now()}.md" in it && "Bold" in it }
    }

    /** Binds [tile] as the system does, taps it and gives what it asked the system to start. */
    private fun tapTile(tile: TileService): PendingIntent {
        var aberto: PendingIntent? = null
        // IQSService is hidden from the SDK, so it is loaded by name and answered by a dynamic
        // Proxy.
        val iqs = Class.forName("android.service.quicksettings.IQSService")
        val sistema = Proxy.newProxyInstance(iqs.classLoader, arrayOf(iqs)) { _, m, args ->
            if (m.name == "startActivity") aberto = args[1] as PendingIntent
            // Methods returning a boolean answer false and all others answer null.
            if (m.returnType == java.lang.Boolean.TYPE) false else null
        }
        // queryLocalInterface hands back the proxy, so the tile calls it in process instead of
        // across a binder.
        val binder = object : Binder() { override fun queryLocalInterface(d: String) = sistema as IInterface }
        tile.onBind(Intent().putExtras(Bundle().apply { putBinder(TileService.EXTRA_SERVICE, binder) }))
        tile.onClick()
        // Fails with a null error if the click started nothing.
        return aberto!!
    }

    @Test
    fun theTileAndTheMenuOpenTheCaptureWhoseLineGoesIntoTodaysNote() {
        note("Casa.md", "# Casa\n")
        // The tile's PendingIntent carries the "abrir" value that opens the capture.
        val pedido = shadowOf(tapTile(Robolectric.setupService(CaptureTile::class.java))).savedIntent
        start(pedido.getStringExtra("abrir"))
        assertTrue(app.shows { "Quick capture" in it && "Save" in it })
        app.type("Ligar para o encanador")
        app.tap("Save", last = true)
        // A capture line goes into today's note as a plain "- " item.
        app.until { today().readText().contains("- Ligar para o encanador") }
        app.tap("More")
        app.tap("Quick capture", last = true)
        app.type("Rascunho")
        app.tap("Cancel", last = true)
        // Cancelling with text typed asks before dropping it.
        assertTrue(app.shows { "Discard this capture?" in it })
        app.tap("Discard", last = true)
        assertTrue(app.shows { "Quick capture" !in it })
        // After Discard, nothing of the typed text reaches the note.
        assertTrue("Rascunho" !in today().readText())
        // Settings pins a shortcut that opens the capture.
        app.tap("More")
        app.tap("Settings", last = true)
        app.tap("Add capture shortcut")
        val pinned = app.until { ctx.getSystemService(ShortcutManager::class.java).pinnedShortcuts.singleOrNull() }
        assertEquals("*captura", pinned.intent!!.getStringExtra("abrir"))
    }

    /**
     * Polls for up to 60 s of real time; each round runs the main looper's queue, moves the
     * Robolectric clock 20 ms and sleeps 20 ms, and a timeout throws "still waiting". It is used
     * here because no AppDriver owns the activity.
     */
    private fun waitFor(ok: () -> Boolean) {
        val end = System.nanoTime() + 60_000_000_000
        while (System.nanoTime() < end) {
            if (ok()) return
            shadowOf(Looper.getMainLooper()).idle()
            ShadowSystemClock.advanceBy(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        error("still waiting")
    }

    @Test
    fun sharesIntoTheAppGoToTodaysNoteOrANewNoteAtStartAndWhileOpen() {
        note("Casa.md", "# Casa\n")
        // Gives a native library path under dataDir when none is set, since this activity is built
        // directly.
        ctx.applicationInfo.let { it.nativeLibraryDir = it.nativeLibraryDir ?: it.dataDir + "/lib" }
        val link = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://exemplo.org/artigo")
        // A cold start from a shared link: the activity is built straight from the ACTION_SEND
        // intent.
        val fora = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        waitFor { Vault.aberto != null && today().readText().contains("- https://exemplo.org/artigo") }
        // Tears down the first activity and closes its Vault so that start() opens both anew.
        fora.pause().stop().destroy()
        runBlocking { Vault.aberto?.close() }

        start()
        val longo = "Receita de pão\nFarinha, água e sal.\nSovar e assar."
        // Three lines shared to the running app become a note of their own.
        app.controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, longo))
        // The new note's name comes from NoteName.clean, whose patterns are blank here: found by its text.
        val nova = app.until { vault.listFiles()!!.firstOrNull { it.isFile && it.readText() == longo + "\n" } }
        // Today's note links the new note by name.
        app.until { today().readText().contains("* Nova nota ([[${nova.nameWithoutExtension}]])") }

        val foto = File(ctx.cacheDir, "foto.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val doc = File(ctx.cacheDir, "lista.pdf").apply { writeBytes(byteArrayOf(4, 5)) }
        app.controller.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(Uri.fromFile(foto), Uri.fromFile(File(ctx.cacheDir, "sumiu.txt")), Uri.fromFile(doc))))
        // The image is embedded with "!", while the PDF is only linked.
        app.until { today().readText().let { "![[foto.jpg]]" in it && "[[lista.pdf]]" in it } }
        assertTrue(app.shows { ShadowToast.getTextOfLatestToast().contains("sumiu.txt") }) // one missing file doesn't stop the rest
        assertEquals(listOf<Byte>(1, 2, 3), File(today().parentFile, "foto.jpg").readBytes().toList())
    }
}
