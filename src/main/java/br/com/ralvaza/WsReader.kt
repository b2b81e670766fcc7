/*
 * Decodes the server's side of the events WebSocket (RFC 6455): bytes go in through feed in any
 * chunking, and next hands out one WsEvent at a time, NeedMore when no whole frame is buffered.
 * Fragmented text messages are joined; a frame that breaks the protocol ends in Error with the
 * close code to send back. Pure, with no IO.
 */
package br.com.ralvaza

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/** Decoder incremental dos frames do servidor. */
class WsReader(
    /** Maior mensagem aceita (texto remontado); acima disso, 1009. */
    private val maxMessage: Int = MAX_MESSAGE,
) {
    private var buf = ByteArray(4096)
    private var start = 0
    private var end = 0

    /** Opcode of the fragmented message being joined, or 0 when none is open. */
    private var messageOp = 0
    private val message = ByteArrayOutputStream()

    /** After a Close or an Error nothing more is decoded. */
    private var finished = false

    /** Appends the first [len] bytes of [data] to what is still to be decoded. */
    fun feed(data: ByteArray, len: Int = data.size) {
        if (len <= 0) return
        if (buf.size - end < len) {
            // Move what is left to the front, and grow only when that is still not enough.
            val pending = end - start
            val target = if (buf.size - pending >= len) buf else ByteArray(maxOf(buf.size * 2, pending + len))
            System.arraycopy(buf, start, target, 0, pending)
            buf = target
            start = 0
            end = pending
        }
        System.arraycopy(data, 0, buf, end, len)
        end += len
    }

    /** The next event, or [WsEvent.NeedMore] until a whole frame has arrived. */
    fun next(): WsEvent {
        while (true) {
            if (finished) return WsEvent.NeedMore
            val avail = end - start
            if (avail < 2) return WsEvent.NeedMore
            val b0 = buf[start].toInt() and 0xFF
            val b1 = buf[start + 1].toInt() and 0xFF
            val fin = b0 and 0x80 != 0
            // No extension was negotiated, so every RSV bit must be clear.
            if (b0 and 0x70 != 0) return fail(1002)
            val op = b0 and 0x0F
            // Frames from the server are never masked (§5.1).
            if (b1 and 0x80 != 0) return fail(1002)
            var len = (b1 and 0x7F).toLong()
            var head = 2
            if (len == 126L) {
                if (avail < 4) return WsEvent.NeedMore
                len = ((buf[start + 2].toInt() and 0xFF) shl 8 or (buf[start + 3].toInt() and 0xFF)).toLong()
                head = 4
            } else if (len == 127L) {
                if (avail < 10) return WsEvent.NeedMore
                len = 0L
                for (i in 2 until 10) len = len shl 8 or (buf[start + i].toLong() and 0xFF)
                // The most significant bit must be 0.
                if (len < 0) return fail(1002)
                head = 10
            }
            val control = op and 0x08 != 0
            // Control frames carry at most 125 bytes and are never fragmented (§5.5).
            if (control && (len > 125 || !fin)) return fail(1002)
            if (len > maxMessage) return fail(1009)
            if (avail < head + len) return WsEvent.NeedMore
            val payload = buf.copyOfRange(start + head, start + head + len.toInt())
            start += head + len.toInt()
            if (start == end) {
                start = 0
                end = 0
            }
            when (op) {
                OP_CONT -> {
                    if (messageOp == 0) return fail(1002)
                    if (message.size() + payload.size > maxMessage) return fail(1009)
                    message.write(payload)
                    if (fin) {
                        val whole = message.toByteArray()
                        val wholeOp = messageOp
                        message.reset()
                        messageOp = 0
                        return dataEvent(wholeOp, whole)
                    }
                }
                OP_TEXT, OP_BINARY -> {
                    // A new message may not start while another is still being joined.
                    if (messageOp != 0) return fail(1002)
                    if (fin) return dataEvent(op, payload)
                    messageOp = op
                    message.write(payload)
                }
                OP_CLOSE -> return close(payload)
                OP_PING -> return WsEvent.Ping(payload)
                OP_PONG -> return WsEvent.Pong(payload)
                else -> return fail(1002)
            }
        }
    }

    /** A whole message: text must be valid UTF-8; binary is not part of this channel. */
    private fun dataEvent(op: Int, data: ByteArray): WsEvent = when {
        op == OP_BINARY -> fail(1003)
        !validUtf8(data) -> fail(1007)
        else -> WsEvent.Text(data)
    }

    /** Close with no body has code 0; a one-byte body, a code that may not be sent, or a reason
     *  that is not UTF-8 is a protocol error. */
    private fun close(payload: ByteArray): WsEvent {
        if (payload.isEmpty()) {
            finished = true
            return WsEvent.Close(0, ByteArray(0))
        }
        if (payload.size == 1) return fail(1002)
        val code = (payload[0].toInt() and 0xFF) shl 8 or (payload[1].toInt() and 0xFF)
        if (!sendable(code)) return fail(1002)
        val reason = payload.copyOfRange(2, payload.size)
        if (!validUtf8(reason)) return fail(1007)
        finished = true
        return WsEvent.Close(code, reason)
    }

    private fun fail(code: Int): WsEvent {
        finished = true
        return WsEvent.Error(code)
    }

    private fun validUtf8(data: ByteArray): Boolean = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(data))
        true
    } catch (e: CharacterCodingException) {
        false
    }

    companion object {
        private const val OP_CONT = 0x0
        private const val OP_TEXT = 0x1
        private const val OP_BINARY = 0x2
        private const val OP_CLOSE = 0x8
        private const val OP_PING = 0x9
        private const val OP_PONG = 0xA

        /** As mensagens do canal são JSON curtos; 1 MiB sobra. */
        const val MAX_MESSAGE = 1 shl 20

        /** Códigos que podem vir num Close (RFC 6455 §7.4). */
        fun sendable(code: Int): Boolean =
            code in 1000..1003 || code in 1007..1014 || code in 3000..4999
    }
}
