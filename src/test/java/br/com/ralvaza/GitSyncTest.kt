package br.com.ralvaza

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files

/** Git sync: the Sync screen connects the vault to a host's repository, sets the author and syncs; Home syncs by hand. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the host stand-in; Conscrypt breaks its EC setup
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GitSyncTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val vault get() = File(ctx.filesDir, "vault")
    private lateinit var host: GitHostServer
    private lateinit var app: AppDriver

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Auto-sync off: its sync on leaving the app would wait for the main thread that AppDriver.finish holds.
        AppSettingsStore.save(ctx, AppSettings(autoSync = false))
        host = GitHostServer(Files.createTempDirectory("host").toFile(), "ana", "tok-1").start()
        host.bare("ana/notas")
    }

    @After
    fun finish() {
        if (::app.isInitialized) app.finish()
        host.close()
    }

    private fun press(label: String) = app.tap(label, last = true)

    /** Another device: a clone of the host's repository, changed with [change] and pushed. */
    private fun otherDevice(change: (File) -> Unit): File {
        val dir = Files.createTempDirectory("other").toFile()
        val cp = UsernamePasswordCredentialsProvider("ana", "tok-1")
        Git.cloneRepository().setURI(host.cloneUrl("ana/notas")).setDirectory(dir).setCredentialsProvider(cp).call().use { g ->
            change(dir)
            g.add().addFilepattern(".").call()
            g.commit().setMessage("other").setAuthor("Bia", "bia@ex.org").setCommitter("Bia", "bia@ex.org").call()
            g.push().setCredentialsProvider(cp).call()
        }
        return dir
    }

    /** Starts the app on a vault whose Nota.md holds [nota] and connects it to ana/notas from Sync with [token]. */
    private fun connect(nota: String, token: String) {
        File(vault, "Nota.md").apply { parentFile!!.mkdirs(); writeText(nota) }
        app = AppDriver()
        app.sees(6) { "More" in it }
        press("More")
        press("Sync")
        press("Connect a repository")
        app.type(host.cloneUrl("ana/notas"), "Git repository URL")
        app.type("$token", "Token (optional)")
        app.type("ana", "Username (optional)")
        press("Connect")
    }

    @Test
    fun connectSetTheAuthorSyncWithAConflictThenSyncFromHome() {
        connect("# Nota\n\nlocal\n", "tok-1")
        app.sees(6) { host.cloneUrl("ana/notas") in it && "Branch: main" in it && "Nothing new" in it }

        press("Edit")
        app.type("Ana", "Name")
        app.type("ana@ex.org", "Email")
        press("Save")
        app.sees(6) { "Author: Ana <ana@ex.org>" in it }

        // The note changes on both sides; the other side also adds a note.
        val other = otherDevice { File(it, "Nota.md").writeText("# Nota\n\nremote\n"); File(it, "Outra.md").writeText("# Outra\n") }
        File(vault, "Nota.md").writeText("# Nota\n\nphone\n")
        press("Sync")
        app.sees(6) { "Nota (phone).md" in it }
        app.screenshot(File("target/git-sync.png"))
        assertEquals("# Nota\n\nremote\n", File(vault, "Nota.md").readText())
        assertEquals("# Nota\n\nphone\n", File(vault, "Nota (phone).md").readText())
        assertTrue(File(vault, "Outra.md").isFile)

        // Home's sync button sends a new local note; the other side pulls the merge and it.
        File(vault, "Nova.md").writeText("# Nova\n")
        app.back()
        press("Sync now")
        Git.open(other).use { g ->
            app.until {
                g.pull().setCredentialsProvider(UsernamePasswordCredentialsProvider("ana", "tok-1")).call()
                File(other, "Nova.md").isFile
            }
            assertEquals("# Nota\n\nphone\n", File(other, "Nota (phone).md").readText())
            assertEquals("Ana", g.log().call().first().authorIdent.name)
        }
    }

    @Test
    fun theSyncScreenShowsTheLastSyncOutcome() {
        connect("# Nota\n", "tok-1")
        app.sees(6) { "Branch: main" in it }
        press("Sync")
        app.sees(6) { "Last sync succeeded · Just now" in it }
        app.screenshot(File("target/git-last-sync.png"))
        host.close()
        press("Sync")
        app.sees(6) { "Last sync failed" in it }
    }

    @Test
    fun aWrongTokenLeavesNoAccountSoTheRightOneCanBeTyped() {
        connect("# Nota\n", "errado")
        app.sees(6) { ctx.getString(R.string.err_auth) in it && "Token (optional)" in it }
        app.type("tok-1", "Token (optional)")
        press("Connect")
        app.sees(6) { "Branch: main" in it }
    }
}
