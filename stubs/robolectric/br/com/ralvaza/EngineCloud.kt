// Stand-in for the cloud account part of the app's native engine library (ralvaza_mobile), which
// isn't part of this source: the settings the app hands it (transport, account store, server,
// on-demand ceiling), the account state read from the account store, a local passphrase strength
// check, and the onboarding requests (trial, plan code, pairing), sent through the app's own
// CloudHttp transport to the configured server (only one on this machine) and answered with the
// server's code. This stand-in keeps no account: no server answer makes one here.
package br.com.ralvaza

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal object EngineCloud {
    @Volatile private var http: CloudHttp? = null
    @Volatile private var vault: CloudVault? = null
    @Volatile private var server = ""
    @Volatile private var client = ""
    @Volatile var onDemandBytes = 0L

    fun setHttp(h: CloudHttp?) { http = h }
    fun setVault(v: CloudVault) { vault = v }

    fun configure(optionsJson: String) {
        val o = runCatching { JSONObject(optionsJson) }.getOrElse { JSONObject() }
        server = o.optString("server").trimEnd('/')
        client = o.optString("client")
    }

    private fun reply(code: String) = JSONObject().put("code", code)

    // ---- account state (local: the account store) ----

    /** The store's "account" record names the state; none (or one that no longer opens) is no account. */
    fun accountState(): String {
        val v = vault ?: return reply(CloudCode.OK).put("state", CloudAccountStatus.NO_VAULT.wire).put("server", server).toString()
        val account = v.read("account")?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull() }
        return reply(CloudCode.OK)
            .put("state", account?.optString("state")?.ifEmpty { null } ?: CloudAccountStatus.NO_ACCOUNT.wire)
            .put("accountId", account?.optString("accountId").orEmpty())
            .put("deviceId", account?.optString("deviceId").orEmpty())
            .put("deviceName", account?.optString("deviceName").orEmpty())
            .put("server", server)
            .put("hasAccountCode", false)
            .toString()
    }

    // ---- onboarding (the server decides) ----

    fun startTrial(installId: String, deviceName: String, subscribe: Boolean): String =
        step("POST", "/v1/trial", JSONObject().put("installId", installId).put("deviceName", deviceName).put("subscribe", subscribe))

    /** The phrase stays on the device: only the code and the device's name go to the server. */
    fun activate(code: String, deviceName: String): String =
        step("POST", "/v1/activate", JSONObject().put("code", code).put("deviceName", deviceName))

    fun pairClaim(qr: String, deviceName: String): String =
        step("POST", "/v1/pair/claim", JSONObject().put("qr", qr).put("deviceName", deviceName))

    fun status(): String = step("GET", "/v1/status", null)

    /** One request through the app's transport; the reply is the server's code and state. */
    private fun step(method: String, path: String, body: JSONObject?): String {
        val t = http ?: return reply(CloudCode.NO_TRANSPORT).toString()
        // Here no sync service is reached but one on this machine (the debug server setting):
        // the service's own address stays unreached, as with no network.
        val host = runCatching { java.net.URL(server).host.trim('[', ']') }.getOrDefault("")
        if (host !in setOf("localhost", "127.0.0.1", "::1")) return reply(CloudCode.NETWORK).toString()
        val id = nextReply.incrementAndGet()
        val r = Reply().also { replies[id] = it }
        val failed = try {
            val headers = org.json.JSONArray()
                .put(org.json.JSONArray().put("content-type").put("application/json"))
                .put(org.json.JSONArray().put("ralvaza-client").put(client))
            t.request(id, method, server + path, headers.toString(), body?.toString()?.toByteArray(Charsets.UTF_8),
                MAX_BODY, IDLE_MS, TOTAL_MS)
        } finally {
            replies.remove(id)
        }
        if (failed != null) return reply(if (failed == CloudCode.CANCELLED || failed == CloudCode.NO_TRANSPORT) failed else CloudCode.NETWORK).toString()
        val answer = runCatching { JSONObject(r.body.toString(Charsets.UTF_8)) }.getOrElse { JSONObject() }
        val code = answer.optString("code").ifEmpty {
            when {
                r.status == 404 -> "not_found"
                r.status == 401 -> CloudCode.UNAUTHORIZED
                r.status == 429 -> "rate_limited"
                r.status >= 500 -> CloudCode.BUSY
                else -> CloudCode.INTERNAL
            }
        }
        // A grant would need an account this stand-in cannot hold, so it is never passed on.
        if (code == CloudCode.OK && path != "/v1/status") return reply(CloudCode.INTERNAL).toString()
        answer.put("code", code)
        if (!answer.has("state")) answer.put("state", CloudAccountStatus.NO_ACCOUNT.wire)
        return answer.toString()
    }

    // ---- replies streamed back by CloudHttp ----

    private class Reply {
        @Volatile var status = 0
        val body = ByteArrayOutputStream()
    }

    private val nextReply = AtomicLong()
    private val replies = ConcurrentHashMap<Long, Reply>()

    fun replyStart(reply: Long, status: Int) {
        replies[reply]?.status = status
    }

    fun replyAppend(reply: Long, buf: ByteArray, len: Int): Boolean {
        val r = replies[reply] ?: return false
        if (r.body.size() + len > MAX_BODY) return false
        r.body.write(buf, 0, len)
        return true
    }

    private const val MAX_BODY = 1L shl 20
    private const val IDLE_MS = 20_000
    private const val TOTAL_MS = 60_000

    // ---- passphrase strength (local) ----

    private val COMMON = setOf(
        "password", "passphrase", "qwerty", "qwertyuiop", "letmein", "iloveyou", "welcome", "admin",
        "monkey", "dragon", "football", "baseball", "sunshine", "princess", "senha", "abc", "123456",
    )

    /**
     * Rates a passphrase on this device: too short under 12 code points; too common when it is a
     * well-known password (repeated or with digits around it); too simple when it has few distinct
     * characters, is a run (abcd…, 1234…) or repeats a short unit; otherwise its entropy estimate
     * (a repeated character counts half) gives the score, and under 55 bits it is too weak.
     */
    fun checkPhrase(phrase: String): String {
        val cps = phrase.codePoints().toArray()
        fun out(verdict: String, score: Int) =
            reply(CloudCode.OK).put("verdict", verdict).put("score", score).put("minChars", PhraseRules.MIN_CHARS).toString()
        if (cps.size < PhraseRules.MIN_CHARS) return out(CloudPhraseStrength.TOO_SHORT, 0)
        val core = phrase.lowercase().filter { it.isLetterOrDigit() }
        val bare = core.filter { !it.isDigit() }.ifEmpty { core }
        if (bare.isNotEmpty() && COMMON.any { c -> bare.length % c.length == 0 && bare == c.repeat(bare.length / c.length) }) {
            return out(CloudPhraseStrength.TOO_COMMON, 0)
        }
        val distinct = cps.toSet().size
        val step = cps[1] - cps[0]
        val run = step in -1..1 && (1 until cps.size).all { cps[it] - cps[it - 1] == step }
        val repeats = (1..4).any { u -> cps.size % u == 0 && cps.indices.all { cps[it] == cps[it % u] } }
        if (distinct <= 4 || run || repeats) return out(CloudPhraseStrength.TOO_SIMPLE, 1)
        var pool = 0
        if (cps.any { Character.isLowerCase(it) }) pool += 26
        if (cps.any { Character.isUpperCase(it) }) pool += 26
        if (cps.any { Character.isDigit(it) }) pool += 10
        if (cps.any { it == ' '.code }) pool += 1
        if (cps.any { it < 128 && !Character.isLetterOrDigit(it) && it != ' '.code }) pool += 33
        if (cps.any { it >= 128 && !Character.isLowerCase(it) && !Character.isUpperCase(it) }) pool += 100
        val each = Math.log(pool.coerceAtLeast(2).toDouble()) / Math.log(2.0)
        val bits = distinct * each + (cps.size - distinct) * each / 2
        return when {
            bits < 40 -> out(CloudPhraseStrength.TOO_WEAK, 1)
            bits < 55 -> out(CloudPhraseStrength.TOO_WEAK, 2)
            bits < 75 -> out(CloudPhraseStrength.OK, 3)
            else -> out(CloudPhraseStrength.OK, 4)
        }
    }
}
