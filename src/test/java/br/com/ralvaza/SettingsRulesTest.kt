/*
 * Checks the rules behind the settings, the app lock and the scheduled backup, mostly by calling
 * them directly and in some cases through a started app. AppLock.Session is driven with explicit
 * millisecond timestamps. AppSettings.parse is fed stored values that fall outside their allowed
 * lists. Robolectric shadows stand in for the network and the keyguard. The backup test
 * initialises WorkManager through the androidx.startup provider and builds the BackupWorker by
 * hand, so its result can be checked without a scheduler.
 */
package br.com.ralvaza

import android.app.Activity
import android.app.KeyguardManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.WindowManager
import androidx.startup.InitializationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID

/** The rules the settings, the app lock and the backup rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsRulesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var app: AppDriver

    /**
     * Some tests never call start, so the check keeps the teardown from touching an uninitialised
     * lateinit.
     */
    @After
    fun finish() { if (::app.isInitialized) app.finish() }

    private fun start(abrir: String? = null) {
        // Seeds a note so that "Plano" appearing on screen proves the vault's content is visible.
        File(ctx.filesDir, "vault/Plano.md").apply { parentFile!!.mkdirs(); writeText("# Plano\n") }
        app = AppDriver(abrir)
    }

    @Test
    fun aSavedLockStartsTheAppBehindItAndOnlyAnAcceptedCredentialOpensIt() {
        // Marks the device as having a screen lock. Without it, the app lock cannot be on.
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        AppSettingsStore.save(ctx, AppSettings(appLock = true, secureScreen = true))
        start()
        assertTrue(app.shows { "Ralvaza is locked" in it })
        // Because secureScreen was saved, FLAG_SECURE must already be on the window at launch.
        assertTrue(app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(app.texts().none { "Plano" in it })
        val shadow = shadowOf(app.activity)
        // The lock screen asks for the device credential by itself, with no tap needed.
        val first = app.until { shadow.nextStartedActivityForResult }
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, first.intent.action)
        // While the credential screen is open, a second request is dropped.
        app.tap("Unlock")
        assertNull(shadow.nextStartedActivityForResult)
        // A cancelled credential leaves the app on the lock screen.
        shadow.receiveResult(first.intent, Activity.RESULT_CANCELED, null); app.idle()
        assertTrue(app.shows { "Ralvaza is locked" in it })
        app.tap("Unlock")
        val second = app.until { shadow.nextStartedActivityForResult }
        shadow.receiveResult(second.intent, Activity.RESULT_OK, null)
        // Only a RESULT_OK answer reveals the vault's content and removes the lock screen.
        assertTrue(app.shows { s -> s.any { "Plano" in it } && "Ralvaza is locked" !in s })
    }

    @Test
    fun withoutADeviceScreenLockTheLockCannotBeTurnedOn() {
        // No keyguard shadow is set up here, so the device has no screen lock when Settings opens.
        start("*config")
        assertTrue(app.shows { "App lock" in it })
        app.tap("App lock")
        app.awaits("Set up a screen lock on your device to use app lock.") { ShadowToast.getTextOfLatestToast() }
        assertFalse(AppSettingsStore.stored(ctx).appLock)
        // Turning the lock on is refused before any credential screen is started.
        assertNull(shadowOf(app.activity).nextStartedActivityForResult)
    }

    @Test
    fun theLockSessionCountsOnlyTheTimeSpentOutsideTheApp() {
        // A new session is locked whenever the lock is on, and open when the lock is off.
        val s = AppLock.Session()
        assertTrue(s.isLocked(true))
        assertFalse(s.isLocked(false))
        s.authStarted()
        // The trip to the background caused by the credential screen itself must not start an away
        // period.
        s.wentToBackground(0) // the credential screen itself
        s.authEnded(true)
        s.cameBack(1_000_000, true, 60)
        assertFalse(s.isLocked(true))
        s.wentToBackground(1_000_000)
        // Away for 59,999 ms with a 60-second limit, so the session stays open.
        s.cameBack(1_059_999, true, 60)
        assertFalse(s.isLocked(true))
        s.wentToBackground(2_000_000)
        // Away for 60,000 ms, but the lock was turned off meanwhile, so the session stays open.
        s.cameBack(2_060_000, false, 60) // lock off while away: stays open
        assertFalse(s.isLocked(true))
        s.wentToBackground(3_000_000)
        // Away for exactly 60,000 ms with the lock on, so the session locks.
        s.cameBack(3_060_000, true, 60)
        assertTrue(s.isLocked(true))
        // A failed credential keeps the session locked.
        s.authEnded(false)
        assertTrue(s.isLocked(true))
    }

    @Test
    fun storedSettingsOutsideTheirListsFallBackToTheDefaults() {
        // textScale 120, lockAfterSec 30, theme "sepia" and autoSync "yes" all fall back to their
        // defaults. "pt-BR" is cut down to "pt". feature.cards false puts Cards in disabled.
        val read = AppSettings.parse(mapOf("textScale" to 120, "lockAfterSec" to 30, "theme" to "sepia",
            "language" to "pt-BR", "autoSync" to "yes", "feature.cards" to false, "wifiOnly" to true))
        assertEquals(AppSettings(language = "pt", disabled = setOf(Feature.Cards), wifiOnly = true), read)
        // Writing the settings with toMap and parsing them back gives equal settings.
        assertEquals(read, AppSettings.parse(read.toMap()))
        // A language code outside the list reads as the empty code.
        assertEquals("", AppSettings.languageOf("xx-YY"))
        // Wi-Fi only: a mobile network holds auto-sync back, Wi-Fi lets it run, and off is off.
        AppSettingsStore.save(ctx, read)
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // The shadowed capabilities are attached to the active network, and the later
        // addTransportType call changes that same object.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertFalse(AppSettingsStore.autoSyncAllowed(ctx))
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(AppSettingsStore.autoSyncAllowed(ctx))
        // With autoSync off, sync stays blocked even on Wi-Fi.
        AppSettingsStore.save(ctx, read.copy(autoSync = false))
        assertFalse(AppSettingsStore.autoSyncAllowed(ctx))
    }

    /** Makes the scheduled backup's worker as WorkManager does, with its factory, and runs it. */
    private fun runWorker(): ListenableWorker.Result {
        // Takes WorkManager's configuration, so the worker is built by the same factory the app
        // configures.
        val wm = WorkManagerImpl.getInstance(ctx)
        val cfg = wm.configuration
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            cfg.executor, cfg.workerCoroutineContext, wm.workTaskExecutor, cfg.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
        // Fails the test if the factory returns null. The cast then lets doWork be called
        // directly.
        val worker = cfg.workerFactory.createWorkerWithDefaultFallback(ctx, BackupWorker::class.java.name, params)!!
        return runBlocking { (worker as BackupWorker).doWork() }
    }

    @Test
    fun backupWithNoFolderOrAFailingFolderRecordsNoSuccessAndOffCancelsTheSchedule() {
        // With no folder chosen, a manual backup fails and leaves the default state.
        assertTrue(runBlocking { Backups.runNow(ctx) }.isFailure)
        assertEquals(Backups.State(), Backups.state(ctx))
        val folder = TreeDocs.install(ctx)
        // Sets up WorkManager the way the app's process start does, which getInstance below needs.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "br.com.ralvaza.androidx-startup")
        val wm = WorkManager.getInstance(ctx)
        // Reads the states of the unique work named "backup-agendado".
        fun scheduled() = wm.getWorkInfosForUniqueWork("backup-agendado").get().map { it.state }
        Backups.setFolder(ctx, TreeDocs.tree)
        // A folder alone schedules nothing while the interval is still off.
        assertEquals(emptyList<WorkInfo.State>(), scheduled()) // no interval yet
        Backups.setInterval(ctx, 7)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), scheduled())
        Backups.setInterval(ctx, 3) // not offered: reads back as off
        assertEquals(0, Backups.state(ctx).intervalDays)
        // Falling back to off cancels the work that was enqueued.
        assertEquals(listOf(WorkInfo.State.CANCELLED), scheduled())
        // The folder is gone: the worker still succeeds, and the error is kept for the screen.
        folder.deleteRecursively()
        // start was never called in this test, so the note the worker would back up is written
        // here.
        File(ctx.filesDir, "vault/Plano.md").apply { parentFile!!.mkdirs(); writeText("# Plano\n") }
        // The worker reports success even when the backup fails, so the error ends up in the state
        // instead.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(Backups.state(ctx).lastError.isNotEmpty())
        // A failed run records no time for a last success.
        assertEquals(0L, Backups.state(ctx).lastMillis)
    }
}
