/*
 * The byte-level pieces of the events WebSocket (RFC 6455) that the client writes or checks: the
 * upgrade request, the reading of the server's reply header, the Sec-WebSocket-Accept check, and
 * masked client frames. Pure, with no IO; WsReader decodes the server's frames.
 */
package br.com.ralvaza

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale

/** Tijolos do protocolo WebSocket do lado cliente: handshake e enquadramento. */
object WsWire {
    /** RFC 6455 §1.3: o GUID somado à chave para formar o Accept. */
    private const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

    /** Cabeçalho de resposta maior que isto sem a linha em branco é lixo. */
    private const val MAX_HEADER = 16 * 1024

    private val RANDOM = SecureRandom()

    /**
     * The server's reply to the upgrade request, read from the bytes received so far. Until the
     * blank line arrives [complete] is false; [headerBytes] is where the body or the first frame
     * starts. Header names are kept in lowercase.
     */
    class HandshakeReply(
        val complete: Boolean,
        val malformed: Boolean,
        val status: Int = 0,
        val headerBytes: Int = 0,
        private val headers: Map<String, String> = emptyMap(),
    ) {
        /** The header's value, or "" when absent. A repeated header joins its values with ", ". */
        fun header(name: String): String = headers[name.lowercase(Locale.ROOT)] ?: ""
    }

    /** Sec-WebSocket-Key: 16 random bytes in base64. */
    fun newKey(): String = ByteArray(16).also { RANDOM.nextBytes(it) }.let { Base64.getEncoder().encodeToString(it) }

    /** The value the server must send back in Sec-WebSocket-Accept for [key]. */
    fun acceptFor(key: String): String {
        val sha1 = MessageDigest.getInstance("SHA-1").digest((key + GUID).toByteArray(Charsets.US_ASCII))
        return Base64.getEncoder().encodeToString(sha1)
    }

    /** The GET upgrade request, with [headers] after the protocol lines, in their order. */
    fun handshakeRequest(path: String, host: String, key: String, headers: List<Pair<String, String>>): ByteArray {
        val sb = StringBuilder()
        sb.append("GET ").append(path).append(" HTTP/1.1\r\n")
        sb.append("Host: ").append(host).append("\r\n")
        sb.append("Upgrade: websocket\r\n")
        sb.append("Connection: Upgrade\r\n")
        sb.append("Sec-WebSocket-Key: ").append(key).append("\r\n")
        sb.append("Sec-WebSocket-Version: 13\r\n")
        for ((name, value) in headers) sb.append(name).append(": ").append(value).append("\r\n")
        sb.append("\r\n")
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    /** Reads the status line and headers from the first [len] bytes of [buf]. */
    fun parseHandshake(buf: ByteArray, len: Int): HandshakeReply {
        val end = headerEnd(buf, len)
        if (end < 0) {
            // No blank line yet: wait for more, unless the header is already too big to be one.
            return HandshakeReply(complete = false, malformed = len > MAX_HEADER)
        }
        val lines = String(buf, 0, end, Charsets.ISO_8859_1).split("\r\n")
        // Status line: HTTP/1.1 101 Switching Protocols
        val parts = lines[0].split(' ', limit = 3)
        val status = parts.getOrNull(1)?.toIntOrNull()
        if (!parts[0].startsWith("HTTP/") || status == null || status !in 100..599) {
            return HandshakeReply(complete = true, malformed = true)
        }
        val headers = LinkedHashMap<String, String>()
        for (line in lines.drop(1)) {
            if (line.isEmpty()) continue
            val colon = line.indexOf(':')
            if (colon <= 0) return HandshakeReply(complete = true, malformed = true)
            val name = line.substring(0, colon).trim().lowercase(Locale.ROOT)
            val value = line.substring(colon + 1).trim()
            headers[name] = headers[name]?.let { "$it, $value" } ?: value
        }
        return HandshakeReply(complete = true, malformed = false, status = status, headerBytes = end + 4, headers = headers)
    }

    /** 101 with Upgrade: websocket, Connection: upgrade and the Accept that [key] asks for. */
    fun handshakeAccepted(hs: HandshakeReply, key: String): Boolean =
        hs.complete && !hs.malformed && hs.status == 101 &&
            hs.header("upgrade").equals("websocket", ignoreCase = true) &&
            hs.header("connection").split(',').any { it.trim().equals("upgrade", ignoreCase = true) } &&
            hs.header("sec-websocket-accept") == acceptFor(key)

    /**
     * One whole client frame (FIN set) with opcode [op], masked with the four bytes of [mask], as
     * RFC 6455 §5.3 requires of every frame a client sends.
     */
    fun encodeClient(op: Int, payload: ByteArray, mask: Int): ByteArray {
        val out = ByteArrayOutputStream(payload.size + 14)
        out.write(0x80 or (op and 0x0F))
        val n = payload.size
        when {
            n < 126 -> out.write(0x80 or n)
            n <= 0xFFFF -> {
                out.write(0x80 or 126)
                out.write(n ushr 8 and 0xFF)
                out.write(n and 0xFF)
            }
            else -> {
                out.write(0x80 or 127)
                val len = n.toLong()
                for (shift in 56 downTo 0 step 8) out.write((len ushr shift).toInt() and 0xFF)
            }
        }
        val key = byteArrayOf((mask ushr 24).toByte(), (mask ushr 16).toByte(), (mask ushr 8).toByte(), mask.toByte())
        out.write(key)
        for (i in 0 until n) out.write(payload[i].toInt() xor key[i and 3].toInt() and 0xFF)
        return out.toByteArray()
    }

    /** The body of a Close frame: the status code in two bytes, big-endian, with no reason. */
    fun closePayload(code: Int): ByteArray = byteArrayOf((code ushr 8 and 0xFF).toByte(), (code and 0xFF).toByte())

    /** Index of the CRLFCRLF that ends the header block, or -1. */
    private fun headerEnd(buf: ByteArray, len: Int): Int {
        var i = 0
        while (i + 3 < len) {
            if (buf[i] == '\r'.code.toByte() && buf[i + 1] == '\n'.code.toByte() &&
                buf[i + 2] == '\r'.code.toByte() && buf[i + 3] == '\n'.code.toByte()
            ) return i
            i++
        }
        return -1
    }
}
