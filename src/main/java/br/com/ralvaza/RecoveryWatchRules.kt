/*
 * Turns a stored credential into a request for the account endpoint, and turns the reply into a
 * verdict for the watch. credJson and credFrom round-trip the credential, and url and headers
 * build the request from it. outcome reads the HTTP status first. On a 2xx it asks pending to
 * parse the body, then lets CloudRecoveryAlerts.shouldNotify decide whether that recovery deserves
 * an alert.
 */
package br.com.ralvaza

import org.json.JSONArray
import org.json.JSONObject

/**
 * The pure rules behind [RecoveryWatch]: the credential codec, the account request, and
 * reading the verdict back out of the response.
 */
object RecoveryWatchRules {

    /**
     * What the watch needs to ask a server whether a recovery is still pending.
     */
    data class Cred(val server: String, val token: String, val client: String, val channel: String) {
        // Only the server is printed, so the token never ends up in a log.
        override fun toString(): String = "Cred(server=$server)"
    }

    /**
     * Serialize a credential. `v` is the format version: a file of another shape is
     * rejected by [credFrom] rather than misread.
     */
    fun credJson(c: Cred): String = JSONObject().put("v", 1).put("server", c.server)
        .put("token", c.token).put("client", c.client).put("channel", c.channel).toString()

    /**
     * A missing, foreign, older or wrecked serialization yields `null`, as does one without
     * a server, token or client.
     */
    fun credFrom(json: String?): Cred? {
        if (json == null) return null
        // runCatching turns a parse exception into null, so a corrupt stored value never throws
        // out of this method.
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        // optInt falls back to 0 when the key is absent, so an unversioned object is rejected
        // along with any version other than 1.
        if (o.optInt("v", 0) != 1) return null
        // optString gives an empty string for an absent key, so missing fields are caught by the
        // check below; only channel may stay empty.
        val c = Cred(
            o.optString("server"),
            o.optString("token"),
            o.optString("client"),
            o.optString("channel"),
        )
        return c.takeIf { it.server.isNotEmpty() && it.token.isNotEmpty() && it.client.isNotEmpty() }
    }

    /**
     * trimEnd removes every trailing slash, so a server of "s/" or "s//" still yields
     * "s/v1/account".
     */
    fun url(c: Cred): String = c.server.trimEnd('/') + "/v1/account"

    /**
     * The request headers as a JSON array of name/value pairs; the channel header is only
     * added when a channel is set.
     */
    fun headers(c: Cred): String {
        // Each header is a two-element [name, value] array. Token t, client c and an empty channel
        // give [["Authorization","Bearer t"],["RalvaZa-Client","c"]].
        val array = JSONArray()
        array.put(JSONArray().put("Authorization").put("Bearer ${c.token}"))
        array.put(JSONArray().put("RalvaZa-Client").put(c.client))
        if (c.channel.isNotEmpty()) {
            array.put(JSONArray().put("RalvaZa-Channel").put(c.channel))
        }
        return array.toString()
    }

    /** The verdict a worker run ends with. */
    sealed interface Outcome {
        /**
         * Silence: the server answered with nothing that should interrupt the user, or it
         * did not answer with a usable response.
         */
        data object Quiet : Outcome

        /** A request worth notifying about — see [CloudRecoveryAlerts.shouldNotify]. */
        data class Notify(val pending: Pending) : Outcome

        /** The server rejected the token (401); further requests would be wasted. */
        data object Stop : Outcome
    }

    /**
     * Flags and times copied from the response's recovery object; pending sets the defaults used
     * when a field is absent.
     */
    data class Pending(val thisDevice: Boolean, val blocked: Boolean, val requestedAt: Long, val executeAt: Long)

    /**
     * Read the verdict out of a response. A 401 stops the watch; any other status outside
     * 2xx, or a body naming no pending recovery, is [Outcome.Quiet]; a pending recovery
     * notifies only when [CloudRecoveryAlerts.shouldNotify] allows it.
     */
    fun outcome(status: Int, body: String, notifiedFor: Long, dismissedFor: Long): Outcome = when {
        /**
         * 401 is tested before the 2xx range so that it alone ends the watch. A 404 or 500 gives
         * Quiet, and so does a 2xx whose body pending cannot parse.
         */
        status == 401 -> Outcome.Stop
        status !in 200..299 -> Outcome.Quiet
        else -> pending(body)?.takeIf { CloudRecoveryAlerts.shouldNotify(it, notifiedFor, dismissedFor) }
            ?.let { Outcome.Notify(it) }
            ?: Outcome.Quiet
    }

    /** The pending recovery named in an account response, or `null` when there is none. */
    fun pending(body: String): Pending? {
        // Any body that is not a JSON object, including an empty one, yields null.
        val o = runCatching { JSONObject(body) }.getOrNull() ?: return null
        // Both levels must be JSON objects; if either is missing or of another type, there is no
        // pending recovery.
        val r = o.optJSONObject("pending")?.optJSONObject("recovery") ?: return null
        // Absent fields default to false for this_device and 0 for both times; blocked is true
        // only for the exact state "blocked".
        return Pending(
            thisDevice = r.optBoolean("this_device", false),
            blocked = r.optString("state") == "blocked",
            requestedAt = r.optLong("requested_at"),
            executeAt = r.optLong("execute_at"),
        )
    }
}
