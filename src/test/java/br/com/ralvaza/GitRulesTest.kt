package br.com.ralvaza

import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import java.io.File
import java.nio.file.Files

/** The rules under git sync, accounts and clone: error paths, the open note, hosts with a port. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the host stand-in; Conscrypt breaks its EC setup
class GitRulesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var host: GitHostServer

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        ctx.applicationInfo.let { it.nativeLibraryDir = it.nativeLibraryDir ?: it.dataDir + "/lib" }
        host = GitHostServer(Files.createTempDirectory("host").toFile(), "ana", "tok-1").start()
        host.bare("ana/notas")
        host.bare("ana/cheio")
    }

    @After
    fun stop() = host.close()

    @Test
    fun connectNeedsTheRightTokenAndAnEmptyRemoteThenSyncWaitsForTheOpenNote() = runBlocking {
        File(ctx.filesDir, "vault/Nota.md").apply { parentFile!!.mkdirs(); writeText("um\n") }
        val v = Vault.open(ctx)
        // A wrong token: the host refuses, and the vault stays without a repository.
        val bad = Sync.connect(ctx, v, host.cloneUrl("ana/notas"), host.host, "ana", "errado")
        assertEquals("auth" to ctx.getString(R.string.err_auth), bad.errorCode to bad.error)
        assertFalse(v.gitInfo().repo)
        // A remote with history is refused: the vault is joined to empty ones only.
        val seed = Files.createTempDirectory("seed").toFile()
        Git.cloneRepository().setURI(host.root.resolve("ana/cheio.git").toURI().toString()).setDirectory(seed).call().use { g ->
            File(seed, "x.md").writeText("x"); g.add().addFilepattern(".").call()
            g.commit().setMessage("x").setAuthor("B", "b@ex.org").setCommitter("B", "b@ex.org").call(); g.push().call()
        }
        val full = Sync.connect(ctx, v, host.cloneUrl("ana/cheio"), host.host, "ana", "tok-1")
        assertEquals(ctx.getString(R.string.err_not_empty), full.error)
        assertFalse(v.gitInfo().repo)
        // The account found by the URL's host keeps its port, so the sync gets its token.
        assertTrue(Sync.connect(ctx, v, host.cloneUrl("ana/notas"), host.host, "ana", "tok-1").ok)
        assertEquals("ana" to "tok-1", Accounts.credentialsFor(ctx, host.cloneUrl("ana/notas")))

        // Another side changes the note open on screen: the sync waits and leaves it be.
        val other = Files.createTempDirectory("other").toFile()
        Git.cloneRepository().setURI(host.root.resolve("ana/notas.git").toURI().toString()).setDirectory(other).call().use { g ->
            File(other, "Nota.md").writeText("dois\n"); g.add().addFilepattern(".").call()
            g.commit().setMessage("y").setAuthor("B", "b@ex.org").setCommitter("B", "b@ex.org").call(); g.push().call()
        }
        val waits = v.gitSync(ctx, "Nota.md")
        assertEquals("deferred", waits.errorCode)
        assertFalse(ManualSync.tellGit(waits))
        assertEquals("", SyncLog.read(ctx, v.id).errorCode)
        assertEquals("um\n", File(v.root, "Nota.md").readText())
        // With the note closed, it comes in.
        val r = v.gitSync(ctx)
        assertEquals(1, r.received)
        assertEquals("dois\n", File(v.root, "Nota.md").readText())
        v.close()
    }

    @Test
    fun aRefusedCloneLeavesNoSpaceAndTheHostNeedsTheToken() = runBlocking {
        val antes = Spaces.all(ctx).size
        val e = runCatching { Spaces.cloneAndOpen(ctx, host.cloneUrl("ana/notas"), "Notas", "ana", "errado") }.exceptionOrNull()
        assertEquals(R.string.err_auth, (e as CloneFailure).resId)
        assertEquals(antes, Spaces.all(ctx).size)
        // The repositories of an account whose token the host refuses: the auth message.
        val conta = Accounts.put(ctx, GitProvider.Gitea, host.host, "ana", "errado")
        val err = runCatching { RepoApi.list(conta, Accounts.token(ctx, conta)) }.exceptionOrNull()!!
        assertEquals(ctx.getString(R.string.err_auth), apiError(ctx, err))
        // A token that no key opens any more (a backup restored elsewhere) reads as lost.
        AndroidKeyStoreStandIn.keys.clear()
        assertTrue(Accounts.tokenLost(ctx, conta))
        assertEquals("ana" to "", Accounts.credentialsFor(ctx, host.cloneUrl("ana/notas")))
    }
}
