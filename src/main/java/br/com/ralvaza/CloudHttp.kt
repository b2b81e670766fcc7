/*
 * The HTTP transport the native engine uses for every cloud request. The engine calls request on
 * the thread that called into it, so withOp ties each connection to the CloudOp of the call that
 * is running, and cancel disconnects that op's connections. The response goes back through
 * Native.cloudReplyStart and Native.cloudReplyAppend under CloudHttpRules' limits.
 */
package br.com.ralvaza

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

class CloudHttp {
    /** Receives the body in blocks; false asks the pump to stop. */
    interface BodySink {
        fun write(buf: ByteArray, len: Int): Boolean
    }

    private val op = ThreadLocal<CloudOp?>()
    private val open = ConcurrentHashMap<CloudOp, MutableSet<HttpURLConnection>>()

    fun <T> withOp(op: CloudOp, block: () -> T): T {
        val before = this.op.get()
        this.op.set(op)
        try {
            return block()
        } finally {
            this.op.set(before)
        }
    }

    fun cancel(op: CloudOp) {
        open.remove(op)?.forEach { runCatching { it.disconnect() } }
    }

    /**
     * Called by the engine: runs one request and streams its reply to [reply]. Returns null on
     * success, or the error the engine gets ("no_transport", "cancelled", "network", and
     * CloudHttpRules.pump's codes).
     */
    fun request(
        reply: Long, method: String, url: String, headersJson: String,
        body: ByteArray?, maxBody: Long, idleMs: Int, totalMs: Int,
    ): String? {
        val u = runCatching { URL(url) }.getOrNull() ?: return "no_transport"
        if (!CloudHttpRules.allowed(u.protocol, u.host)) return "no_transport"
        val current = op.get()
        if (current?.cancelled == true) return "cancelled"
        val deadline = if (totalMs > 0) System.nanoTime() + totalMs * 1_000_000L else Long.MAX_VALUE
        val conn = u.openConnection() as HttpURLConnection
        current?.let { open.compute(it) { _, s -> (s ?: ConcurrentHashMap.newKeySet<HttpURLConnection>()).apply { add(conn) } } }
        return try {
            if (current?.cancelled == true) return "cancelled"
            conn.requestMethod = method
            conn.connectTimeout = CloudHttpRules.socketTimeout(idleMs, totalMs)
            conn.readTimeout = conn.connectTimeout
            for ((name, value) in CloudHttpRules.parseHeaders(headersJson)) {
                if (name.lowercase() !in CloudHttpRules.TRANSPORT_HEADERS) conn.addRequestProperty(name, value)
            }
            if (body != null) {
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
            }
            val status = conn.responseCode
            Native.cloudReplyStart(reply, status, CloudHttpRules.headersJson(conn.headerFields))
            val input = (if (status >= 400) conn.errorStream else conn.inputStream) ?: return null
            input.use {
                CloudHttpRules.pump(it, maxBody, deadline, object : BodySink {
                    override fun write(buf: ByteArray, len: Int) = Native.cloudReplyAppend(reply, buf, len)
                }, conn.contentLengthLong)
            }
        } catch (e: java.io.IOException) {
            if (current?.cancelled == true) "cancelled" else "network"
        } finally {
            current?.let { open.computeIfPresent(it) { _, s -> s.remove(conn); if (s.isEmpty()) null else s } }
            conn.disconnect()
        }
    }
}
