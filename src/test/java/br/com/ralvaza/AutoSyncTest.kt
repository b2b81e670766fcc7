package br.com.ralvaza

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.nio.file.Files

/** Automatic sync: leaving the app commits and pushes, coming back pulls; the switch and Wi-Fi only hold it back. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the host stand-in; Conscrypt breaks its EC setup
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AutoSyncTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val vault get() = File(ctx.filesDir, "vault")
    private lateinit var host: GitHostServer
    private lateinit var app: AppDriver
    private val cp = UsernamePasswordCredentialsProvider("ana", "tok-1")

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        ctx.applicationInfo.let { it.nativeLibraryDir = it.nativeLibraryDir ?: it.dataDir + "/lib" }
        AppSettingsStore.save(ctx, AppSettings()) // auto-sync on, on any network
        host = GitHostServer(Files.createTempDirectory("host").toFile(), "ana", "tok-1").start()
        host.bare("ana/notas")
    }

    // Every test ends with auto-sync held back: the sync on leaving would otherwise hold gitLock
    // while it waits for the main thread, which AppDriver.finish blocks on Vault.close.
    @After
    fun finish() {
        if (::app.isInitialized) app.finish()
        host.close()
    }

    private fun remoteHead() = Git.open(host.root.resolve("ana/notas.git")).use { it.repository.resolve("refs/heads/main") }

    /** Runs the app until no git sync is running. */
    private fun syncsSettle() { app.idle(5); app.until { SyncRunning.state.value.isEmpty() }; app.idle(5) }

    private fun background() { app.controller.pause().stop(); syncsSettle() }
    // As a user comes back: a stopped activity restarts (onRestart, onStart) and resumes.
    private fun foreground() { app.controller.restart().resume(); syncsSettle() }

    @Test
    fun leavingPushesComingBackPullsAndTheSwitchOrAMeteredNetworkHoldBack() {
        File(vault, "Nota.md").apply { parentFile!!.mkdirs(); writeText("# Nota\n") }
        runBlocking { assertTrue(Sync.connect(ctx, Vault.open(ctx), host.cloneUrl("ana/notas"), host.host, "ana", "tok-1").ok) }
        val other = Files.createTempDirectory("other").toFile()
        val g = Git.cloneRepository().setURI(host.cloneUrl("ana/notas")).setDirectory(other).setCredentialsProvider(cp).call()
        fun push(name: String) {
            File(other, name).writeText("# $name\n"); g.add().addFilepattern(".").call()
            g.commit().setMessage(name).setAuthor("Bia", "bia@ex.org").setCommitter("Bia", "bia@ex.org").call()
            g.push().setCredentialsProvider(cp).call()
        }

        // A note written in the app goes to the remote when the app goes to the background.
        app = AppDriver()
        syncsSettle()
        app.tap("New note")
        app.idle(20)
        app.find<NoteEditText>().text.insert(0, "Compras\nleite\n")
        Thread.sleep(1200); app.idle(20)
        app.tap("Back")
        app.idle(20)
        val name = NoteName.clean("Compras") + ".md"
        app.awaits("Compras\nleite\n") { File(vault, name).readText() }
        background()
        // The sync on leaving runs in the background: pulled until its push has come.
        app.awaits("Compras\nleite\n") { g.pull().setCredentialsProvider(cp).call(); File(other, name).readText() }

        // A change another clone pushed comes in when the app comes back to the foreground.
        push("Outra.md")
        foreground()
        app.awaits("# Outra.md\n") { File(vault, "Outra.md").readText() }
        app.screenshot(File("target/auto-sync.png"))
        app.scrollTo("Outra") // Home lists it

        // Auto-sync off: neither leaving nor coming back touches the remote or the vault.
        AppSettingsStore.save(ctx, AppSettings(autoSync = false))
        File(vault, "Local.md").writeText("# Local\n")
        push("Longe.md")
        val pushed = remoteHead()
        background(); foreground()
        assertEquals(pushed, remoteHead())
        assertFalse(File(vault, "Longe.md").exists())

        // On, but Wi-Fi only on a metered mobile network: still held back.
        AppSettingsStore.save(ctx, AppSettings(wifiOnly = true))
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertFalse(AppSettingsStore.autoSyncAllowed(ctx))
        background(); foreground()
        assertEquals(pushed, remoteHead())
        assertFalse(File(vault, "Longe.md").exists())
        g.close()
    }
}
