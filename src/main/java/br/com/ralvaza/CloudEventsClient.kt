/*
 * Keeps one WebSocket connection to the sync events endpoint alive on a daemon thread, dispatching
 * decoded text messages to a Listener. start checks the server URI and token; loop then calls
 * connectOnce repeatedly, clears the socket, and picks the next delay from the outcome. That delay
 * is either a wait computed by the refusal rules, the next step of the backoff, or a final stop on
 * revocation. socket and output are shared between the loop thread and stop under lock, while
 * writeLock keeps ping replies, keep-alives and close frames from interleaving. start takes effect
 * once, and stop is final.
 */
package br.com.ralvaza

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.security.SecureRandom
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.jvm.Volatile
import kotlin.text.Charsets

/**
 * Cliente WebSocket manual sobre `java.net.Socket` puro para o canal de eventos
 * de sync. Os tijolos de protocolo (handshake, enquadramento) ficam em
 * `WsWire`/`WsReader`; as regras (backoff, parse de mensagens, desfecho de
 * recusa e de close) em `CloudEventsRules`/`CloudEventsBackoff`. Aqui fica o IO
 * em si e a política de ciclo de vida:
 *
 *  - o loop conecta, lê frames e reconecta com backoff, respeitando a espera
 *    calculada pelas regras depois de uma recusa;
 *  - mantém viva com ping de aplicação e derruba a conexão calada por [Timing.deadMs];
 *  - token/servidor/client/channel são lidos do [Config] fixado na criação;
 *  - revogação → [Listener.revoked] + para de reconectar.
 *
 * Toda espera é interrompível via wait/notify: [stop] acorda o sono e acorda a
 * leitura (derrubando o socket). Ciclo de vida: start uma vez por instância;
 * stop é terminal. Threads daemon.
 */
class CloudEventsClient(
    private val config: Config,
    private val listener: Listener,
    private val timing: Timing = Timing(),
    ) {

    /**
     * Limits and sources of time and randomness, injectable so tests can drive them. clock gives
     * monotonic milliseconds from nanoTime, and random feeds every encoded client frame and each
     * backoff step.
     */
    class Timing(
        /** Intervalo do PING de aplicação com canal aberto. */
        val pingMs: Long = 45_000L,
        /** Sem UM BYTE de nada (pong, eco, qualquer frame) por tanto → morta calada. */
        val deadMs: Long = 90_000L,
        /** Prazo da conexão TCP e da leitura durante o handshake. */
        val handshakeMs: Int = 20_000,
        val random: () -> Int = { RANDOM.nextInt() },
        val clock: () -> Long = { System.nanoTime() / 1_000_000L },
        /** Verificador injetável (null = o padrão da plataforma). */
        val verifier: HostnameVerifier? = null,
    )

    /**
     * Fixed at construction. client and channel become extra headers only when non-empty, and an
     * empty token makes start refuse.
     */
    data class Config(
        val server: String,
        val token: String,
        val client: String,
        val channel: String = "",
    ) {
        /** Token nunca vaza em log — nem por toString de diagnóstico. */
        override fun toString() = "Config(server=$server)"
    }

    /**
     * IDLE before start and after stop or a normal exit. REFUSED when start rejects the config,
     * and REVOKED once an outcome says to stop. The other states follow the loop.
     */
    enum class State { IDLE, CONNECTING, OPEN, WAITING, REVOKED, REFUSED }

    /** Tudo vindo de threads do cliente. *connecting* segue o IO de abertura:
     *  o socket começou a abrir (true) ou a tentativa terminou sem abrir (false). */
    interface Listener {
        /** IO de abertura: começou (true) ou terminou sem abrir (false). */
        fun connecting(on: Boolean) {}
        /** Canal aberto, servidor confirmou o handshake. */
        fun opened() {}
        /** Canal caiu depois de ter aberto. Desconexão sem handshake prévio não passa aqui. */
        fun lost() {}
        /** Próxima tentativa conforme [after]. */
        fun waiting(after: CloudEventsRules.After) {}
        /**
         * Called from drain for each parsed text message. changed carries the space value taken
         * from the message.
         */
        fun changed(space: String) {}
        fun spaces() {}
        fun account() {}
        /**
         * Delivered at most once per instance through signalRevoked, whether it comes from a
         * revocation message or from a STOP outcome.
         */
        fun revoked() {}
    }

    /**
     * Guards started, stopped, socket and output. It is also the monitor that sleep waits on, so
     * stop's notifyAll cuts any retry wait short.
     */
    private val lock = Object()
    @Volatile
    private var stopped = false
    private var started = false
    /**
     * Set by signalRevoked, so revoked fires only once even when both a revocation message and a
     * STOP outcome arrive.
     */
    private var revokedSent = false
    /**
     * Current socket, replaced by the SSL wrapper for TLS. Kept here so stop and closeSocket can
     * close it from another thread and unblock a pending read or connect.
     */
    private var socket: Socket? = null
    /**
     * Set only after connect (and after TLS when secure). While it is null, write drops bytes
     * silently.
     */
    private var output: OutputStream? = null
    /**
     * Serialises writes from the loop thread and from stop's close thread, so frames never mix on
     * the stream.
     */
    private val writeLock = Object()
    private val backoff = CloudEventsBackoff()
    private var thread: Thread? = null

    @Volatile
    var state: State = State.IDLE
        private set

    /**
     * HTTP status of the last non-101 handshake reply. It is reset to 0 once a handshake is
     * accepted.
     */
    @Volatile
    var lastRefusal: Int = 0
        private set

    /** Código do último frame Close recebido do servidor. */
    @Volatile
    var lastClose: Int = 0
        private set

    /**
     * True from an accepted handshake until closeSocket runs. stop reads it to decide whether a
     * close frame should be sent.
     */
    @Volatile
    private var handshakeDone = false

    /**
     * True while the loop is connecting, open or waiting to retry, and never after stop.
     */
    val running: Boolean
        get() = !stopped && (state == State.CONNECTING || state == State.OPEN || state == State.WAITING)

    /** Inicia a thread do loop; só a primeira chamada tem efeito. */
    fun start(initialDelayMs: Long = 0L) {
        // Only the first caller gets past this check. A later start returns here, even when the
        // first call refused the config.
        synchronized(lock) {
            if (started) return
            started = true
        }
        // An unparsable URI, a scheme or host rejected by CloudHttpRules, or an empty token ends
        // in REFUSED without starting any thread.
        val uri = runCatching { URI(config.server) }.getOrNull()
        if (uri == null
            || !CloudHttpRules.allowed(uri.scheme, uri.host)
            || config.token.isEmpty()
        ) {
            state = State.REFUSED
            return
        }
        val t = Thread({ loop(uri, initialDelayMs) }, "ln-sync-events")
        t.isDaemon = true
        t.start()
        thread = t
    }

    /** Para definitivamente: acorda o sono, envia o close ao servidor quando o
     *  handshake já foi aceito e derruba o socket para desbloquear a leitura. */
    fun stop() {
        val sockToClose: Socket?
        val outToClose: OutputStream?
        var wasOpen = false
        // Taking and clearing socket and output under the lock leaves nothing for the loop's
        // closeSocket to close twice. notifyAll wakes any sleep in progress.
        synchronized(lock) {
            if (stopped) return
            stopped = true
            lock.notifyAll()
            sockToClose = socket
            outToClose = output
            wasOpen = handshakeDone
            socket = null
            output = null
        }
        // REVOKED and REFUSED are kept, so callers can still tell why the client ended.
        if (state != State.REVOKED && state != State.REFUSED) state = State.IDLE

        // O close e o fechamento do socket rodam numa thread própria, fora da chamadora.
        sockToClose?.let { s ->
            val out = outToClose
            // Writing the close frame can block on a stalled connection, so it runs on its own
            // daemon thread. Closing the socket afterwards makes the loop's blocked read fail.
            Thread({
                if (wasOpen && out != null) {
                    runCatching {
                        val close =
                            WsWire.encodeClient(
                                8,
                                WsWire.closePayload(1000),
                                timing.random(),
                            )
                        synchronized(writeLock) {
                            out.write(close)
                            out.flush()
                        }
                    }
                }
                runCatching { s.close() }
            }, "ln-sync-events-close").apply {
                isDaemon = true
            }.start()
        }
    }

    private fun loop(uri: URI, startDelayMs: Long) {
        var delayMs = startDelayMs
        while (!stopped) {
            // The first pass waits only if start got a positive delay. Later passes wait the delay
            // chosen from the previous outcome.
            if (delayMs > 0) {
                state = State.WAITING
                if (!sleep(delayMs)) break
            }
            state = State.CONNECTING
            listener.connecting(true)
            var reached = false
            var since = 0L
            // Any IO or runtime failure becomes the default outcome. The finally always clears the
            // shared socket, so stop never finds a stale one.
            val after = try {
                connectOnce(uri) {
                    // Handshake aceito: início da conexão para o backoff.
                    reached = true
                    since = timing.clock()
                }
            } catch (e: IOException) {
                CloudEventsRules.After()
            } catch (e: RuntimeException) {
                CloudEventsRules.After()
            } finally {
                closeSocket()
            }
            // A stop during the attempt ends the loop without any further listener calls.
            if (stopped) break
            // reached separates channels that opened from failed or refused attempts. Only opened
            // ones report lost and pass their lifetime to the backoff; for example, open at clock
            // 1000 and ended at 61000 reports 60000 ms.
            if (reached) {
                backoff.connectionEnded(timing.clock() - since)
                // Canal caiu depois de ter aberto.
                listener.lost()
            } else {
                listener.connecting(false)
            }
            // STOP ends for good in REVOKED. WAIT and LATER use the wait computed by the rules and
            // tell the listener. BACKOFF takes the next delay from the backoff sequence.
            when (after.kind) {
                CloudEventsRules.After.Kind.STOP -> {
                    state = State.REVOKED
                    stopped = true
                    signalRevoked()
                    return
                }
                CloudEventsRules.After.Kind.WAIT, CloudEventsRules.After.Kind.LATER -> {
                    delayMs = after.waitMs
                    listener.waiting(after)
                }
                CloudEventsRules.After.Kind.BACKOFF -> {
                    delayMs = backoff.next(timing.random())
                }
            }
        }
        if (state != State.REVOKED && state != State.REFUSED) state = State.IDLE
    }

    /**
     * Waits until clock reaches start plus ms, re-checking the time left after each wake, since
     * wait can return early. Returns false when stop interrupts it; with ms 500 at clock 1000, a
     * wake at 1200 waits 300 more.
     */
    private fun sleep(ms: Long): Boolean {
        val until = timing.clock() + ms
        synchronized(lock) {
            while (!stopped) {
                val left = until - timing.clock()
                if (left <= 0) return true
                lock.wait(left)
            }
            return false
        }
    }

    /**
     * Called only from the loop thread, directly or through drain, so a plain flag is enough to
     * keep revoked to one call.
     */
    private fun signalRevoked() {
        if (revokedSent) return
        revokedSent = true
        listener.revoked()
    }

    /**
     * Detaches socket and output under the lock, then closes outside it. Clearing handshakeDone
     * keeps a later stop from sending a close frame on a finished connection.
     */
    private fun closeSocket() {
        val s: Socket?
        synchronized(lock) {
            s = socket
            socket = null
            output = null
        }
        handshakeDone = false
        runCatching {
            s?.close()
        }
    }

    /**
     * Reads output under lock but writes under writeLock only, so a slow write never holds up stop
     * or closeSocket.
     */
    private fun write(bytes: ByteArray) {
        val out =
            synchronized(lock) {
                output
            }
                ?: return // sem conexão, nada a escrever
        synchronized(writeLock) {
            out.write(bytes); out.flush()
        }
    }

    private fun send(op: Int, payload: ByteArray) =
        write(WsWire.encodeClient(op, payload, timing.random()))

    /** Uma conexão completa. Retorna o desfecho. [onActive] roda quando o
     *  handshake é aceito. */
    private fun connectOnce(uri: URI, onActive: () -> Unit): CloudEventsRules.After {
        // Only https uses TLS. Brackets are trimmed so an IPv6 literal can be resolved, and a
        // missing port defaults to 443 or 80.
        val secure = uri.scheme.equals("https", ignoreCase = true)
        val host = uri.host.trim('[', ']')
        val port =
            if (uri.port > 0) {
                uri.port
            } else if (secure) {
                443
            } else {
                80
            }

        var sock: Socket = Socket()
        // Publishing the socket before connect lets stop close it and abort a slow connect. If
        // stop already ran, the attempt is skipped.
        synchronized(lock) {
            if (stopped) {
                return CloudEventsRules.After()
            }
            socket = sock
        }
        // handshakeMs bounds the connect and every read until the handshake ends. The frame loop
        // then sets its own timeout for each read.
        sock.connect(InetSocketAddress(host, port), timing.handshakeMs)
        sock.soTimeout = timing.handshakeMs

        if (secure) {
            val ctx = SSLSocketFactory.getDefault() as SSLSocketFactory
            // The SSL socket wraps the connected TCP socket with autoClose true, so closing the
            // wrapper closes both. It is published at once so stop closes the outer layer.
            val ssl = ctx.createSocket(sock, host, port, true) as SSLSocket
            synchronized(lock) {
                socket = ssl
            }
            ssl.sslParameters =
                ssl.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            ssl.startHandshake() // CA do store + hostname (identificação que acabamos de setar)
            // After the TLS handshake, the host is checked again with the injected or platform
            // verifier. A mismatch throws IOException, which loop turns into the default outcome.
            val verifier = timing.verifier ?: HttpsURLConnection.getDefaultHostnameVerifier()
            if (!verifier.verify(host, ssl.session)) throw IOException("hostname")
            sock = ssl
        }
        val input = sock.inputStream
        // output is published only after TLS, and not at all if stop arrived in the meantime.
        synchronized(lock) {
            if (stopped) {
                return CloudEventsRules.After()
            }
            output = sock.outputStream
        }

        val key = WsWire.newKey()
        // The Host header carries the port only when it differs from the scheme default. https on
        // 8443 gives host:8443, while https on 443 gives the bare host.
        val hostHeader =
            if (uri.port > 0 && uri.port != (if (secure) 443 else 80)) {
                "${uri.host}:${uri.port}"
            } else {
                uri.host
            }
        val headers = buildList {
            add("Authorization" to "Bearer ${config.token}")
            if (config.client.isNotEmpty()) {
                add("RalvaZa-Client" to config.client)
            }
            if (config.channel.isNotEmpty()) {
                add("RalvaZa-Channel" to config.channel)
            }
        }
        write(WsWire.handshakeRequest(CloudEventsClient.EVENTS_PATH, hostHeader, key, headers))

        // Lê a resposta do handshake.
        var buf = ByteArray(4096)
        var len = 0
        lateinit var hs: WsWire.HandshakeReply
        while (true) {
            if (len == buf.size) buf = buf.copyOf(buf.size * 2)
            val n = input.read(buf, len, buf.size - len)
            if (n < 0) return CloudEventsRules.After()
            len += n
            hs = WsWire.parseHandshake(buf, len)
            if (hs.malformed) return CloudEventsRules.After()
            if (!hs.complete) continue
            // Any status other than 101 is a refusal. afterRefusal decides the next step from the
            // status, the error code in the body and Retry-After, read against wall-clock time.
            if (hs.status != 101) {
                lastRefusal = hs.status
                val body = readBody(input, buf, len, hs)
                val code = CloudEventsRules.errorCode(body)
                val retry =
                    CloudEventsRules.retryAfterMs(hs.header("retry-after"), System.currentTimeMillis())
                return CloudEventsRules.afterRefusal(hs.status, code, retry)
            }
            // A 101 whose reply does not match key is handled like a failed attempt.
            if (!WsWire.handshakeAccepted(hs, key)) return CloudEventsRules.After()
            break
        }
        // ATIVO de verdade: o servidor se apresentou.
        handshakeDone = true
        lastRefusal = 0
        // stop may have arrived during the handshake; in that case the channel is never announced
        // as open.
        if (stopped) return CloudEventsRules.After()
        state = State.OPEN
        onActive()
        listener.opened()

        // Laço de frames com ping/dead-timer.
        val reader = WsReader()
        // Bytes read past the header block already belong to the first frames, so they must reach
        // the reader before any new read.
        if (len > hs.headerBytes) reader.feed(buf.copyOfRange(hs.headerBytes, len))
        var lastRecv = timing.clock()
        var nextPing = lastRecv + timing.pingMs
        val scratch = ByteArray(4096)
        while (!stopped) {
            drain(reader)?.let { return it }
            val now = timing.clock()
            // If not a single byte, pongs included, arrives within deadMs, the connection is
            // treated as silently dropped.
            if (now - lastRecv >= timing.deadMs) return CloudEventsRules.After() // caiu calada
            if (now >= nextPing) {
                send(9, PING_PAYLOAD)
                nextPing = now + timing.pingMs
            }
            // The read timeout runs until the next ping or the dead deadline, whichever comes
            // first, and is at least 1 ms. With lastRecv 0 and nextPing 45000, a now of 44990
            // gives 10 ms.
            sock.soTimeout = (minOf(nextPing, lastRecv + timing.deadMs) - (timing.clock())).coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
            val n =
                try {
                    input.read(scratch)
                } catch (e: SocketTimeoutException) {
                    0
                }
            // At end of stream, frames still buffered are handled first. If none ends the channel,
            // the outcome is a close with code 0.
            if (n < 0) return drain(reader) ?: CloudEventsRules.afterClose(0)
            if (n > 0) {
                // Only bytes actually received refresh the dead timer.
                lastRecv = timing.clock()
                reader.feed(scratch, n)
            }
        }
        // Reached only when stop ended the frame loop.
        return CloudEventsRules.After()
    }

    private fun readBody(
        input: InputStream,
        buf: ByteArray,
        len: Int,
        hs: WsWire.HandshakeReply,
    ): String {
        // Body bytes already read along with the header count first. The rest is read up to
        // Content-Length, capped at MAX_REFUSAL_BODY, so a declared 10000 reads at most 4096. A
        // non-numeric length reads nothing more, and a read error keeps what was gathered so far.
        val pre = buf.copyOfRange(hs.headerBytes, len)
        val declared = hs.header("content-length").toIntOrNull() ?: 0
        val limit = declared.coerceIn(0, CloudEventsClient.MAX_REFUSAL_BODY)
        val out = ByteArrayOutputStream()
        out.write(pre, 0, pre.size.coerceAtMost(CloudEventsClient.MAX_REFUSAL_BODY))
        val chunk = ByteArray(1024)
        try {
            while (out.size() < limit) {
                val n = input.read(chunk, 0, minOf(chunk.size, limit - out.size()))
                if (n < 0) break
                out.write(chunk, 0, n)
            }
        } catch (e: IOException) {
        }
        return out.toString("UTF-8")
    }

    /** Drena todos os frames do reader. Retorna o desfecho quando o canal acabou. */
    private fun drain(reader: WsReader): CloudEventsRules.After? {
        // Handles frames until the reader needs more bytes. A stop mid-drain returns the default
        // outcome.
        while (!stopped) {
            when (val ev = reader.next()) {
                is WsEvent.NeedMore -> return null
                is WsEvent.Ping -> {
                    // Each ping is answered with a pong (opcode 10) carrying the same data.
                    send(10, ev.data)
                }
                is WsEvent.Pong -> Unit
                is WsEvent.Text -> {
                    // Text is decoded as UTF-8 and mapped by the rules. Unrecognised messages are
                    // ignored, and a revocation message goes through the once-only revoked guard.
                    when (val msg = CloudEventsRules.parseMessage(String(ev.data, Charsets.UTF_8))) {
                        CloudEventsRules.Message.Ignore -> Unit
                        is CloudEventsRules.Message.Changed -> listener.changed(msg.space)
                        CloudEventsRules.Message.Spaces -> listener.spaces()
                        CloudEventsRules.Message.Account -> listener.account()
                        CloudEventsRules.Message.Revoked -> signalRevoked()
                    }
                }
                is WsEvent.Close -> {
                    // The close is echoed with the received code, or with an empty payload when
                    // there was none, before the rules decide from the code. A failed echo is
                    // ignored.
                    lastClose = ev.code
                    // Ecoa o close e encerra o canal.
                    runCatching { send(8,
                        if (ev.code != 0) WsWire.closePayload(ev.code) else ByteArray(0)) }
                    return CloudEventsRules.afterClose(ev.code)
                }
                is WsEvent.Error -> {
                    // A protocol error from the reader is answered with a close carrying the
                    // reader's code and ends in the default outcome.
                    runCatching { send(8, WsWire.closePayload(ev.code)) }
                    return CloudEventsRules.After()
                }
            }
        }
        return CloudEventsRules.After()
    }

    companion object {
        /** RFC 6455 §5.5: controle até 125 — "ln". */
        private val PING_PAYLOAD = "ln".toByteArray(Charsets.US_ASCII)

        /**
         * Shared default source for Timing.random.
         */
        private val RANDOM = SecureRandom()

        /**
         * Cap in bytes on the refusal body that readBody collects.
         */
        private const val MAX_REFUSAL_BODY = 4096

        /**
         * Request path sent in the upgrade handshake.
         */
        const val EVENTS_PATH = "/v1/events"
    }
}
