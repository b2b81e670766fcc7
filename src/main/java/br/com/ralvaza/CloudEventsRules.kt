/*
 * Turns raw event-channel JSON into a closed set of messages and picks the reconnect policy after
 * a socket close or a handshake refusal; everything is stateless. A refusal is handled by
 * extracting the app code with errorCode and the delay with retryAfterMs, then passing both to
 * afterRefusal, which yields an After kind and wait. Anything unreadable maps to Ignore or to the
 * default backoff rather than throwing.
 */
package br.com.ralvaza

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import org.json.JSONObject

// Interpreta as mensagens recebidas pelo canal de eventos. Mensagem
// ilegível, de versão incompatível ou de tipo desconhecido se ignora.
// Pura e testável sem rede.
object CloudEventsRules {
    const val VERSION = 1
    const val MAX_RETRY_AFTER_MS = 1_800_000L // 30 min
    const val LATER_MS = 1_800_000L // 30 min

    sealed interface Message {
        // Espaço alterado na nuvem; o id chega já validado como 32 hex
        // em minúsculas.
        data class Changed(val space: String) : Message

        data object Account : Message

        data object Spaces : Message

        data object Revoked : Message

        data object Ignore : Message
    }

    fun parseMessage(json: String): Message {
        // Malformed JSON is caught here, so callers never see a parse exception.
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return Message.Ignore
        // v numérico: só a versão VERSION é aceita.
        val v = o.opt("v") as? Number ?: return Message.Ignore
        // Comparing as double accepts 1 and 1.0 but rejects 1.5, 0 or 2.
        if (v.toDouble() < VERSION || v.toDouble() > VERSION) return Message.Ignore
        return when (o.optString("t")) {
            "account" -> Message.Account
            "spaces" -> Message.Spaces
            "revoked" -> Message.Revoked
            "changed" ->
                // O id só passa como 32 hex em minúsculas; qualquer
                // outra coisa se ignora.
                (o.opt("space") as? String)
                    ?.takeIf { id -> id.length == 32 && id.all { c -> c in '0'..'9' || c in 'a'..'f' } }
                    ?.let { Message.Changed(it) }
                    ?: Message.Ignore
            else -> Message.Ignore
        }
    }

    // O que fazer depois de um fechamento ou de uma recusa: o tipo de
    // espera e, quando cabe, quanto esperar.
    data class After(
        val kind: Kind = Kind.BACKOFF,
        val waitMs: Long = 0L,
    ) {
        enum class Kind { BACKOFF, LATER, WAIT, STOP }
    }

    // Depois do close: 4001 para de vez; 4002/4003 esperam LATER_MS;
    // qualquer outro código anda o recuo comum (BACKOFF).
    fun afterClose(code: Int): After =
        when (code) {
            4002, 4003 -> After(After.Kind.LATER, LATER_MS)
            4001 -> After(After.Kind.STOP)
            else -> After()
        }

    // Recusa no handshake: 401 para de vez; 503, 426, 403 ou o código
    // "events_off" esperam LATER_MS; 429 com Retry-After válido espera
    // esse tempo, limitado entre 1 s e MAX_RETRY_AFTER_MS; o resto cai
    // no recuo comum.
    fun afterRefusal(
        status: Int,
        code: String,
        retryAfterMs: Long,
    ): After =
        when {
            // Order matters: 401 stops even when the body carries "events_off".
            status == 401 -> After(After.Kind.STOP)
            // A matching code forces LATER whatever the status, e.g. a 500 with "events_off".
            status == 503 || status == 426 || status == 403 || code == "events_off" ->
                After(After.Kind.LATER, LATER_MS)
            // A 429 whose header was missing or unreadable (-1) falls to BACKOFF; 0 is raised to
            // 1000 ms, and 5000000 is cut to 1800000.
            status == 429 && retryAfterMs >= 0 ->
                After(After.Kind.WAIT, retryAfterMs.coerceIn(1_000, MAX_RETRY_AFTER_MS))
            else -> After()
        }

    // O corpo de erro carrega o código do app ({"code":"..."}); "" se
    // ausente ou ilegível.
    fun errorCode(body: String): String = runCatching { JSONObject(body).optString("code") }.getOrDefault("")

    // Duas formas: delta-segundos e HTTP-date. Um date passado dá espera
    // zero. Vazio, negativo ou ilegível dá -1.
    fun retryAfterMs(
        value: String,
        nowMs: Long,
    ): Long {
        val t = value.trim()
        if (t.isEmpty()) return -1L
        // The cap is Long.MAX_VALUE / 1000, so the multiplication cannot overflow; "120" gives
        // 120000.
        t.toLongOrNull()?.let { s -> return if (s < 0) -1L else s.coerceAtMost(9_223_372_036_854_775L) * 1000 }
        // An RFC 1123 date is converted to epoch millis and measured from nowMs.
        return runCatching { ZonedDateTime.parse(t, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }
            .getOrNull()
            ?.let { (it - nowMs).coerceAtLeast(0L) } ?: -1L
    }
}
