// Stand-in for a git host (a Gitea-style forge), which can't be had here: a loopback HTTPS server
// answering the REST calls RepoApi makes for Gitea (GET /api/v1/user, GET /api/v1/user/repos) and
// git's smart HTTP (clone, fetch, push, done by JGit's UploadPack/ReceivePack), both from the bare
// repositories `<owner>/<name>.git` under a folder. One user and one token are accepted. A
// repository holding `git-daemon-export-ok` (git's own mark for an exported repository) is public:
// it can be read without the token. The TLS certificate is made at start with the JDK's keytool,
// and this JVM is told to trust it, as a phone trusts its host's certificate.
package br.com.ralvaza

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.transport.PacketLineOut
import org.eclipse.jgit.transport.ReceivePack
import org.eclipse.jgit.transport.RefAdvertiser
import org.eclipse.jgit.transport.UploadPack
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class GitHostServer(
    val root: File,
    val user: String,
    val token: String,
    private val fullName: String = user,
    private val email: String = "",
) : Closeable {
    private lateinit var server: HttpsServer

    val port: Int get() = server.address.port

    /** What the app's account host setting holds for this server. */
    val host: String get() = "127.0.0.1:$port"

    fun cloneUrl(path: String) = "https://$host/$path.git"

    /** A new empty bare repository `<path>.git`; [public] marks it readable without the token. */
    fun bare(path: String, description: String = "", public: Boolean = false): File {
        val dir = File(root, "$path.git")
        Git.init().setBare(true).setGitDir(dir).setInitialBranch("main").call().close()
        if (description.isNotEmpty()) File(dir, "description").writeText(description + "\n")
        if (public) File(dir, "git-daemon-export-ok").createNewFile()
        return dir
    }

    fun start(): GitHostServer {
        val pass = "ralvaza".toCharArray()
        val dir = Files.createTempDirectory("githost-tls").toFile()
        val ks = File(dir, "host.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "2",
            "-keystore", ks.path, "-storetype", "PKCS12", "-storepass", String(pass), "-keypass", String(pass),
        ).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes()
        check(p.waitFor() == 0) { String(out) }
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }
        val serverCtx = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("host", store.getCertificate("host")) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        val clientCtx = SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, tmf.trustManagers, null) }
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCtx.socketFactory)
        SSLContext.setDefault(clientCtx)

        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(serverCtx)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                runCatching { ex.sendResponseHeaders(500, -1) }
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            path == "/api/v1/user" -> {
                // Only an exact `token <token>` header passes. Gitea's API also accepts a `Bearer`
                // header and basic auth, and this stub answers 401 to both.
                if (ex.requestHeaders.getFirst("Authorization") != "token $token") return reply(ex, 401, "{}")
                // Only these four fields are sent. Gitea's user object has many more, such as
                // avatar_url, and those read as missing here.
                reply(ex, 200, JSONObject().put("id", 1).put("login", user).put("full_name", fullName).put("email", email).toString())
            }
            path == "/api/v1/user/repos" -> {
                if (ex.requestHeaders.getFirst("Authorization") != "token $token") return reply(ex, 401, "{}")
                val limit = query["limit"]?.toIntOrNull() ?: 30
                val page = query["page"]?.toIntOrNull() ?: 1
                // Every repository under the folder is listed, whatever its owner, while Gitea
                // lists only those the user can reach. Unlike Gitea, no X-Total-Count or Link
                // header is sent, and limit has no upper cap.
                val all = repos()
                val arr = JSONArray()
                all.drop((page - 1) * limit).take(limit).forEach { (name, dir) -> arr.put(repoJson(name, dir)) }
                reply(ex, 200, arr.toString())
            }
            path.endsWith("/info/refs") -> {
                val service = query["service"] ?: return reply(ex, 403, "")
                val repo = repoAt(path.removeSuffix("/info/refs")) ?: return reply(ex, 404, "")
                repo.use {
                    if (!allowed(ex, repo, service)) return
                    ex.responseHeaders.add("Content-Type", "application/x-$service-advertisement")
                    ex.responseHeaders.add("Cache-Control", "no-cache")
                    ex.sendResponseHeaders(200, 0)
                    val pck = PacketLineOut(ex.responseBody)
                    pck.writeString("# service=$service\n")
                    pck.end()
                    val adv = RefAdvertiser.PacketLineOutRefAdvertiser(pck)
                    when (service) {
                        "git-upload-pack" -> UploadPack(repo).apply { setBiDirectionalPipe(false) }.sendAdvertisedRefs(adv)
                        else -> ReceivePack(repo).apply { setBiDirectionalPipe(false) }.sendAdvertisedRefs(adv)
                    }
                    ex.responseBody.flush()
                }
            }
            path.endsWith("/git-upload-pack") || path.endsWith("/git-receive-pack") -> {
                val service = path.substringAfterLast('/')
                val repo = repoAt(path.substringBeforeLast('/')) ?: return reply(ex, 404, "")
                repo.use {
                    if (!allowed(ex, repo, service)) return
                    val body = ex.requestBody.let {
                        if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it
                    }
                    ex.responseHeaders.add("Content-Type", "application/x-$service-result")
                    ex.sendResponseHeaders(200, 0)
                    when (service) {
                        "git-upload-pack" -> UploadPack(repo).apply { setBiDirectionalPipe(false) }.upload(body, ex.responseBody, null)
                        else -> ReceivePack(repo).apply { setBiDirectionalPipe(false) }.receive(body, ex.responseBody, null)
                    }
                    ex.responseBody.flush()
                }
            }
            else -> reply(ex, 404, "")
        }
    }

    /** Reading a public repository needs nothing; anything else needs the token as the password. */
    private fun allowed(ex: HttpExchange, repo: Repository, service: String): Boolean {
        // Public here means the export marker file exists. Gitea keeps a repository's visibility
        // in its own settings and does not use that file for it.
        if (service == "git-upload-pack" && File(repo.directory, "git-daemon-export-ok").exists()) return true
        val basic = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Basic ") }
            ?.let { String(Base64.getDecoder().decode(it.removePrefix("Basic ").trim())) }
        if (basic != null && basic.substringAfter(':') == token && basic.substringBefore(':').isNotEmpty()) return true
        ex.responseHeaders.add("WWW-Authenticate", "Basic realm=\"git\"")
        ex.sendResponseHeaders(401, -1)
        return false
    }

    private fun repoAt(urlPath: String): Repository? {
        val rel = urlPath.trim('/')
        if (!rel.endsWith(".git") || ".." in rel) return null
        val dir = File(root, rel)
        if (!File(dir, "HEAD").isFile) return null
        return FileRepositoryBuilder().setGitDir(dir).setMustExist(true).build()
    }

    /** Every bare repository under the folder, as `owner/name` to its folder, by name. */
    private fun repos(): List<Pair<String, File>> =
        (root.listFiles() ?: emptyArray()).filter { it.isDirectory }.sortedBy { it.name }.flatMap { owner ->
            (owner.listFiles() ?: emptyArray()).filter { it.name.endsWith(".git") && File(it, "HEAD").isFile }
                .sortedBy { it.name }.map { "${owner.name}/${it.name.removeSuffix(".git")}" to it }
        }

    private fun repoJson(name: String, dir: File): JSONObject {
        val desc = File(dir, "description").takeIf { it.isFile }?.readText()?.trim()
            ?.takeUnless { it.startsWith("Unnamed repository") }.orEmpty()
        val refs = File(dir, "refs/heads").walkTopDown().filter { it.isFile }.map { it.lastModified() }.maxOrNull()
            ?: dir.lastModified()
        // Only these five fields are sent. Gitea's repository object also carries name, owner,
        // html_url and many more, and those read as missing here.
        return JSONObject().put("full_name", name).put("clone_url", cloneUrl(name)).put("description", desc)
            .put("private", !File(dir, "git-daemon-export-ok").exists())
            .put("updated_at", Instant.ofEpochMilli(refs).toString())
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val b = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.write(b)
    }
}
