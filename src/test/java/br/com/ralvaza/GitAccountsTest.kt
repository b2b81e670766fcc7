/*
 * Runs two end-to-end flows through Robolectric against a local git host that setUp starts fresh
 * for each test. One adds a token account from Home's menu, lists the host's repositories and
 * clones one into a new space. The other opens a clone link whose access code is sealed with a
 * password. setUp has a fixed order: the key store is installed before any token is sealed,
 * auto-sync is off before AppDriver starts, and the host's repository has its seed commit before a
 * test lists or clones it.
 */
package br.com.ralvaza

import android.content.Intent
import android.net.Uri
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.json.JSONObject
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
import java.util.Base64

/** Git accounts, the host's repositories and a clone into a new space, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the host stand-in; Conscrypt breaks its EC setup
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GitAccountsTest {
    /**
     * A getter rather than a stored field, so each use reads the application Robolectric built for
     * the running test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Made in setUp for user ana with token tok-1; the tests compare its cloneUrl and host against
     * what the app stores.
     */
    private lateinit var host: GitHostServer
    private lateinit var app: AppDriver

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Auto-sync off: its sync on leaving the app would wait for the main thread that AppDriver.finish holds.
        AppSettingsStore.save(ctx, AppSettings(autoSync = false))
        // The seed push below and the app's Save account both use this pair, and tok-1 is the
        // token the tests later read back from Accounts.
        host = GitHostServer(Files.createTempDirectory("host").toFile(), "ana", "tok-1", "Ana Lima", "ana@ex.org").start()
        // No public flag here, and the repository gets a description, so the list must show notas
        // with that description and Private.
        host.bare("ana/notas", "Notas da Ana")
        // The host's repository has one note, pushed from elsewhere.
        val dir = Files.createTempDirectory("seed").toFile()
        // Seeding from a separate clone gives the repository history on main, so Plano.md can
        // reach the app only through the clone.
        Git.init().setDirectory(dir).setInitialBranch("main").call().use { g ->
            File(dir, "Plano.md").writeText("# Plano\n\nda Ana\n")
            g.add().addFilepattern(".").call()
            g.commit().setMessage("seed").setAuthor("Ana", "ana@ex.org").setCommitter("Ana", "ana@ex.org").call()
            g.push().setRemote(host.cloneUrl("ana/notas")).setCredentialsProvider(UsernamePasswordCredentialsProvider("ana", "tok-1")).call()
        }
        // A public repository of another owner, so the list shows both visibility labels.
        host.bare("bia/receitas", public = true)
        // A note in the default vault; the later checks that Casa is gone prove the app switched
        // away from it.
        File(ctx.filesDir, "vault/Casa.md").apply { parentFile!!.mkdirs(); writeText("# Casa\n") }
    }

    @After
    fun finish() {
        // app is lateinit and set inside each test, so this check keeps a failure before
        // AppDriver() from throwing again here.
        if (::app.isInitialized) app.finish()
        host.close()
    }

    /**
     * Every press in these tests goes to the last control carrying the label, through tap's last
     * flag.
     */
    private fun press(label: String) = app.tap(label, last = true)

    @Test
    fun addAGiteaAccountBrowseItsRepositoriesAndCloneOneIntoANewSpace() {
        app = AppDriver()
        app.sees(6) { "More" in it }
        press("More")
        press("Spaces")
        press("Accounts")
        // With no account yet, the add dialog opens by itself.
        press("Gitea / Forgejo")
        app.type(host.host, "Host")
        app.type("tok-1", "Access token")
        press("Save account")
        app.sees(6) { it.containsAll(listOf("notas", "Notas da Ana", "Private", "receitas", "Public")) }
        app.screenshot(File("target/git-repos.png"))
        press("notas")
        app.sees(6) { "Using account ana" in it }
        press("Clone")
        // The new space opens on Home with the cloned note.
        app.sees(6) { "Plano" in it && "Casa" !in it }
        app.screenshot(File("target/git-cloned.png"))
        // After the clone, the current space is the new one, so its remote and directory show
        // where the clone landed.
        val space = Spaces.current(ctx)
        assertEquals(host.cloneUrl("ana/notas"), space.remote)
        val dir = Spaces.dir(ctx, space.id)
        assertEquals("# Plano\n\nda Ana\n", File(dir, "Plano.md").readText())
        assertTrue(File(dir, ".git").isDirectory)
        // The account and its token are kept: the token sealed, the login from the host.
        val conta = Accounts.all(ctx).single()
        assertEquals("ana" to host.host, conta.user to conta.host)
        assertEquals("tok-1", Accounts.token(ctx, conta))
    }

    @Test
    fun aCloneLinkWithAnAccessCodeAsksItsPasswordAndClonesWithItsAccountAndAuthor() {
        // The access code is this JSON, sealed by EngineSecure.seal with the password the test
        // types later and the host's address.
        val payload = JSONObject().put("provider", "gitea").put("token", "tok-1").put("user", "ana").toString()
        val sealed = EngineSecure.seal(payload.toByteArray(), "senha-qr".toByteArray(), host.host)
        // The sealed value is Base64url-encoded so it fits a query parameter; autor and email set
        // the clone's git author, checked at the end.
        val link = Uri.Builder().scheme("ralvaza").authority("clone").appendQueryParameter("url", host.cloneUrl("ana/notas"))
            .appendQueryParameter("acesso", Base64.getUrlEncoder().encodeToString(sealed.toByteArray()))
            .appendQueryParameter("autor", "Ana L.").appendQueryParameter("email", "ana@casa.org").build()
        app = AppDriver()
        app.sees(6) { "More" in it }
        // newIntent delivers the link to the activity that is already running.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, link))
        app.sees(6) { "Password" in it }
        app.type("senha-qr", "Password")
        press("Clone")
        app.sees(6) { "Plano" in it && "Casa" !in it }
        val conta = Accounts.all(ctx).single()
        assertEquals("ana" to "tok-1", conta.user to Accounts.token(ctx, conta))
        // Reads the cloned repository's own config, where the link's author name and email must be
        // stored.
        Git.open(Spaces.dir(ctx, Spaces.current(ctx).id)).use { g ->
            val c = g.repository.config
            assertEquals("Ana L." to "ana@casa.org", c.getString("user", null, "name") to c.getString("user", null, "email"))
        }
    }
}
