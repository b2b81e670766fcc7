// Stand-in for the cloud sync server (CloudSetup.PRODUCTION_SERVER, a subscription service),
// which isn't part of this source: a loopback HTTP server that refuses every onboarding request
// (no trial, no plan for an activation code, no pairing) with the service's refusal codes, and
// answers 404 to anything else. The app reaches it only through its debug server setting (prefs
// `ralvaza-cloud`, key `debugServer`, honoured in debuggable builds for http://127.0.0.1:<port>).
package br.com.ralvaza

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class CloudSyncServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The requests it got, as "METHOD /path". */
    val requests = CopyOnWriteArrayList<String>()

    val url: String get() = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/") { ex -> answer(ex) }
        server.start()
    }

    private fun answer(ex: HttpExchange) {
        ex.requestBody.use { it.readBytes() }
        val path = ex.requestURI.path
        requests.add(ex.requestMethod + " " + path)
        val (status, code) = when {
            ex.requestMethod != "POST" -> 404 to "not_found"
            path == "/v1/trial" -> 403 to "trial_paused"
            path == "/v1/activate" -> 402 to "license_no_subscription"
            path == "/v1/pair/claim" -> 403 to "refused"
            else -> 404 to "not_found"
        }
        val body = """{"code":"$code"}""".toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
