// Stand-in for the app's native engine library (ralvaza_mobile), which isn't part of this source:
// its git functions (info, author, clone, connect, sync), done with JGit on the vault folder, which
// is the work tree. Replies are the SyncResult / GitInfo JSON of native-cloud-git.md §5.
package br.com.ralvaza

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.MergeResult
import org.eclipse.jgit.api.errors.TransportException
import org.eclipse.jgit.errors.NoRemoteRepositoryException
import org.eclipse.jgit.lib.BranchTrackingStatus
import org.eclipse.jgit.lib.Config
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.PersonIdent
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileBasedConfig
import org.eclipse.jgit.transport.RemoteRefUpdate
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.util.FS
import org.eclipse.jgit.util.SystemReader
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

internal object EngineGit {
    /** A failure with the kebab-case code Kotlin knows (auth, network, rejected …). */
    private class GitFail(val code: String, detail: String) : RuntimeException(detail)

    init {
        // The phone has no user or system git config: only the repository's own is read.
        val base = SystemReader.getInstance()
        SystemReader.setInstance(object : SystemReader.Delegate(base) {
            override fun openUserConfig(parent: Config?, fs: FS) = NoConfig(parent, fs)
            override fun openSystemConfig(parent: Config?, fs: FS) = NoConfig(parent, fs)
            override fun openJGitConfig(parent: Config?, fs: FS) = NoConfig(parent, fs)
        })
    }

    private class NoConfig(parent: Config?, fs: FS) : FileBasedConfig(parent, File("/nonexistent/.gitconfig"), fs) {
        override fun load() = clear()
        override fun save() {}
        override fun isOutdated() = false
    }

    private fun isRepo(dir: File) = File(dir, ".git").exists()

    private fun open(dir: File): Git = Git.open(dir)

    private fun creds(user: String, token: String) =
        if (user.isEmpty() && token.isEmpty()) null else UsernamePasswordCredentialsProvider(user, token)

    private fun result(
        committed: Boolean = false, received: Int = 0, pushed: Boolean = false, copies: List<String> = emptyList(),
    ) = JSONObject().put("ok", true).put("errorCode", "").put("error", "").put("committed", committed)
        .put("received", received).put("pushed", pushed).put("copies", JSONArray(copies))
        .put("skippedLarge", JSONArray()).put("skippedSecret", JSONArray()).toString()

    private fun failure(code: String, detail: String, committed: Boolean = false) =
        JSONObject().put("ok", false).put("errorCode", code).put("error", detail).put("committed", committed)
            .put("received", 0).put("pushed", false).put("copies", JSONArray()).toString()

    /** The code of a transport failure, read from the exception chain. */
    private fun codeOf(e: Throwable): String {
        var t: Throwable? = e
        while (t != null) {
            val m = (t.message ?: "").lowercase()
            if (t is javax.net.ssl.SSLException || "certificate" in m || "pkix" in m) return "certificate"
            if ("not authorized" in m || "authentication is required" in m || "401" in m || "403" in m) return "auth"
            if (t is NoRemoteRepositoryException) return "failed"
            if (t is java.net.ConnectException || t is java.net.UnknownHostException ||
                t is java.net.SocketTimeoutException || "connection refused" in m) return "network"
            t = t.cause
        }
        return if (e is TransportException) "network" else "failed"
    }

    private inline fun guarded(committed: () -> Boolean = { false }, block: () -> String): String = try {
        block()
    } catch (e: GitFail) {
        failure(e.code, e.message ?: "", committed())
    } catch (e: Exception) {
        failure(codeOf(e), e.message ?: e.toString(), committed())
    }

    // ---- info, author ----

    fun info(dir: File): String {
        if (!isRepo(dir)) return JSONObject().put("repo", false).toString()
        open(dir).use { git ->
            val repo = git.repository
            val branch = repo.branch ?: ""
            val remote = repo.config.getString("remote", "origin", "url") ?: ""
            val st = git.status().call()
            val pending = st.uncommittedChanges.size + st.untracked.size
            val tracking = runCatching { BranchTrackingStatus.of(repo, branch) }.getOrNull()
            val head = repo.resolve(Constants.HEAD)
            val ahead = tracking?.aheadCount ?: if (head != null) count(repo, head, null) else 0
            val local = FileBasedConfig(File(repo.directory, "config"), FS.DETECTED).apply { load() }
            val attrs = File(dir, ".gitattributes")
            return JSONObject().put("repo", true).put("branch", branch).put("remote", remote)
                .put("pending", pending)
                .put("lfs", attrs.isFile && "filter=lfs" in attrs.readText())
                .put("submodules", File(dir, ".gitmodules").isFile)
                .put("ahead", ahead).put("neverPushed", remote.isNotEmpty() && tracking == null)
                .put("authorName", local.getString("user", null, "name") ?: "")
                .put("authorEmail", local.getString("user", null, "email") ?: "").toString()
        }
    }

    fun setAuthor(dir: File, name: String, email: String): Int {
        if (!isRepo(dir)) throw EngineError("not-a-repo")
        open(dir).use { git ->
            val c = git.repository.config
            if (name.isEmpty()) c.unset("user", null, "name") else c.setString("user", null, "name", name)
            if (email.isEmpty()) c.unset("user", null, "email") else c.setString("user", null, "email", email)
            c.save()
        }
        return 0
    }

    // ---- clone, connect ----

    fun clone(url: String, dest: File, user: String, token: String): String = guarded {
        if (dest.exists() && (!dest.isDirectory || !dest.list().isNullOrEmpty())) throw GitFail("not-empty", dest.path)
        try {
            Git.cloneRepository().setURI(url).setDirectory(dest).setCredentialsProvider(creds(user, token)).call().close()
        } catch (e: Exception) {
            // A failed clone leaves the destination as it found it: empty.
            dest.listFiles()?.forEach { it.deleteRecursively() }
            throw e
        }
        result(received = if (isRepo(dest)) open(dest).use { g -> g.repository.resolve(Constants.HEAD)?.let { count(g.repository, it, null) } ?: 0 } else 0)
    }

    /** Attaches the vault to an empty remote: init when needed, commit everything, push. */
    fun connect(v: EngineVault, url: String, user: String, token: String): String {
        var committed = false
        return guarded({ committed }) {
            val cp = creds(user, token)
            // The remote must have no history: a vault is joined to it, never merged into it.
            val refs = Git.lsRemoteRepository().setRemote(url).setCredentialsProvider(cp).call()
            if (refs.any { it.name.startsWith("refs/heads/") }) throw GitFail("not-empty", url)
            val git = if (!isRepo(v.root)) Git.init().setDirectory(v.root).setInitialBranch("main").call() else open(v.root)
            git.use {
                val c = git.repository.config
                c.setString("remote", "origin", "url", url)
                c.setString("remote", "origin", "fetch", "+refs/heads/*:refs/remotes/origin/*")
                c.save()
                committed = commitAll(git, "RalvaZa")
                if (git.repository.resolve(Constants.HEAD) == null) throw GitFail("failed", "nothing to push")
                val branch = git.repository.branch
                push(git, cp, branch)
                c.setString("branch", branch, "remote", "origin")
                c.setString("branch", branch, "merge", "refs/heads/$branch")
                c.save()
                result(committed = committed, pushed = true)
            }
        }
    }

    // ---- sync ----

    fun sync(
        v: EngineVault, user: String, token: String, saveMessage: String, mergeMessage: String,
        sideLabel: String, keepPath: String,
    ): String {
        if (!isRepo(v.root)) return failure("not-a-repo", "")
        var committed = false
        return guarded({ committed }) {
            open(v.root).use { git ->
                val repo = git.repository
                if (repo.config.getString("remote", "origin", "url").isNullOrEmpty()) throw GitFail("no-remote", "")
                val cp = creds(user, token)
                committed = commitAll(git, saveMessage)
                val branch = repo.branch
                git.fetch().setRemote("origin").setCredentialsProvider(cp).call()
                val theirs = repo.resolve("refs/remotes/origin/$branch")
                var received = 0
                val copies = ArrayList<String>()
                val head = repo.resolve(Constants.HEAD)
                if (theirs != null && head != null) {
                    received = count(repo, theirs, head)
                    if (received > 0) {
                        // The note open on screen isn't changed under the editor: the pull waits.
                        if (keepPath.isNotEmpty() && changedSinceBase(repo, head, theirs, keepPath)) {
                            return@guarded failure("deferred", keepPath, committed)
                        }
                        merge(git, theirs, mergeMessage, sideLabel, v, copies)
                    }
                } else if (theirs != null) {
                    // Nothing local yet: take the remote branch as it is.
                    git.reset().setMode(org.eclipse.jgit.api.ResetCommand.ResetType.HARD).setRef(theirs.name).call()
                    received = count(repo, theirs, null)
                }
                val now = repo.resolve(Constants.HEAD)
                val pushed = now != null && now != repo.resolve("refs/remotes/origin/$branch")
                if (pushed) push(git, cp, branch)
                result(committed, received, pushed, copies)
            }
        }
    }

    /** Stages every change (new, changed, removed files) and commits it; false when there was none. */
    private fun commitAll(git: Git, message: String): Boolean {
        git.add().addFilepattern(".").call()
        git.add().addFilepattern(".").setUpdate(true).call()
        val st = git.status().call()
        if (st.added.isEmpty() && st.changed.isEmpty() && st.removed.isEmpty()) return false
        git.commit().setMessage(message).setAuthor(ident(git.repository)).setCommitter(ident(git.repository)).call()
        return true
    }

    private fun ident(repo: Repository): PersonIdent {
        val name = repo.config.getString("user", null, "name").orEmpty().ifEmpty { "RalvaZa" }
        val email = repo.config.getString("user", null, "email").orEmpty()
        return PersonIdent(name, email)
    }

    /**
     * Merges [theirs] into HEAD. A file both sides changed keeps the incoming text, and this side's
     * text goes to a copy beside it, `<stem> (<sideLabel>).<ext>` (the form ConflictCopy reads).
     */
    private fun merge(git: Git, theirs: ObjectId, message: String, side: String, v: EngineVault, copies: MutableList<String>) {
        val repo = git.repository
        val ours = repo.resolve(Constants.HEAD)
        val r = git.merge().include(theirs).setMessage(message).setCommit(true).call()
        when (r.mergeStatus) {
            MergeResult.MergeStatus.CONFLICTING -> {
                for (path in r.conflicts.keys) {
                    val f = v.file(path)
                    val mine = blob(repo, ours, path)
                    val incoming = blob(repo, theirs, path)
                    if (incoming != null) f.writeBytes(incoming) else f.delete()
                    if (mine != null) {
                        val copy = copyName(f, side)
                        copy.writeBytes(mine)
                        copies.add(v.rel(copy))
                    }
                }
                git.add().addFilepattern(".").call()
                git.add().addFilepattern(".").setUpdate(true).call()
                git.commit().setMessage(message).setAuthor(ident(repo)).setCommitter(ident(repo)).call()
            }
            MergeResult.MergeStatus.FAILED, MergeResult.MergeStatus.ABORTED, MergeResult.MergeStatus.NOT_SUPPORTED,
            MergeResult.MergeStatus.CHECKOUT_CONFLICT -> throw GitFail("failed", "merge ${r.mergeStatus}")
            else -> {}
        }
    }

    private fun copyName(f: File, side: String): File {
        val dot = f.name.lastIndexOf('.')
        val base = if (dot > 0) f.name.substring(0, dot) else f.name
        val ext = if (dot > 0) f.name.substring(dot) else ""
        var c = File(f.parentFile, "$base ($side)$ext")
        var i = 2
        while (c.exists()) c = File(f.parentFile, "$base ($side ${i++})$ext")
        return c
    }

    private fun blob(repo: Repository, commit: ObjectId, path: String): ByteArray? = RevWalk(repo).use { rw ->
        TreeWalk.forPath(repo, path, rw.parseCommit(commit).tree)?.use { tw -> repo.open(tw.getObjectId(0)).bytes }
    }

    /** Whether [path] differs between the merge base of [a] and [b], and [b]. */
    private fun changedSinceBase(repo: Repository, a: ObjectId, b: ObjectId, path: String): Boolean {
        val base = RevWalk(repo).use { rw ->
            rw.revFilter = org.eclipse.jgit.revwalk.filter.RevFilter.MERGE_BASE
            rw.markStart(rw.parseCommit(a)); rw.markStart(rw.parseCommit(b))
            rw.next()
        }
        val before = base?.let { blob(repo, it, path) }
        return !(before contentEquals blob(repo, b, path))
    }

    /** Commits reachable from [from] and not from [not]. */
    private fun count(repo: Repository, from: ObjectId, not: ObjectId?): Int = RevWalk(repo).use { rw ->
        rw.markStart(rw.parseCommit(from))
        if (not != null) rw.markUninteresting(rw.parseCommit(not))
        rw.count()
    }

    private fun push(git: Git, cp: UsernamePasswordCredentialsProvider?, branch: String) {
        val res = git.push().setRemote("origin").setRefSpecs(org.eclipse.jgit.transport.RefSpec("refs/heads/$branch:refs/heads/$branch"))
            .setCredentialsProvider(cp).call()
        for (r in res) for (u in r.remoteUpdates) {
            when (u.status) {
                RemoteRefUpdate.Status.OK, RemoteRefUpdate.Status.UP_TO_DATE -> {}
                RemoteRefUpdate.Status.REJECTED_NONFASTFORWARD, RemoteRefUpdate.Status.REJECTED_NODELETE,
                RemoteRefUpdate.Status.REJECTED_REMOTE_CHANGED, RemoteRefUpdate.Status.REJECTED_OTHER_REASON ->
                    throw GitFail("rejected", u.message ?: u.status.name)
                else -> throw GitFail("failed", u.status.name)
            }
        }
        // The remote-tracking branch now matches what was pushed.
        val head = git.repository.resolve(Constants.HEAD)
        val ru = git.repository.updateRef("refs/remotes/origin/$branch")
        ru.setNewObjectId(head); ru.disableRefLog(); ru.forceUpdate()
    }
}
