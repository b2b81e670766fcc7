/*
 * These are the results a WebSocket frame decoder hands to the I/O layer. Only NeedMore carries no
 * payload.
 */
package br.com.ralvaza

/**
 * Eventos reportados pelo decoder para a camada de I/O:
 * [NeedMore] → lê mais bytes; demais → ações de protocolo.
 */
sealed interface WsEvent {

    /** Não há frame completo ainda — a I/O deve ler mais bytes. */
    data object NeedMore : WsEvent

    class Text(val data: ByteArray) : WsEvent

    class Ping(val data: ByteArray) : WsEvent

    class Pong(val data: ByteArray) : WsEvent

    /**
     * Close keeps the numeric code apart from the raw reason bytes.
     */
    class Close(val code: Int, val reason: ByteArray) : WsEvent

    /** Erro de protocolo com o [code] de fechamento. */
    class Error(val code: Int) : WsEvent
}
