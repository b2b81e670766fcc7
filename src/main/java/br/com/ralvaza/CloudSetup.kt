/*
 * Picks the sync server address and creates and checks install ids. server trims the override and
 * falls back to production for release builds, blank or unparsable values, or a protocol and host
 * that CloudHttpRules.allowed rejects.
 */
package br.com.ralvaza

import java.net.URL
import java.security.SecureRandom

/**
 * The service address and install id.
 * Debug builds may override the server with "staging" or an allowed URL;
 * release builds always use the production server and ignore any override.
 */
object CloudSetup {
    const val PRODUCTION_SERVER = "https://sync.app.example"
    const val STAGING_SERVER = "https://sync-staging.app.example"

    fun server(debuggable: Boolean, debugOverride: String?): String {
        val override = debugOverride?.trim()
        if (!debuggable || override.isNullOrEmpty()) return PRODUCTION_SERVER
        if (override == "staging") return STAGING_SERVER
        val parsed = runCatching { URL(override) }.getOrNull()
            ?: return PRODUCTION_SERVER
        if (!CloudHttpRules.allowed(parsed.protocol, parsed.host)) {
            return PRODUCTION_SERVER
        }
        return override
    }

    fun newInstallId(random: SecureRandom = SecureRandom()): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        // Each byte becomes two lowercase hex digits, so -1 gives "ff" and 16 bytes give 32
        // characters.
        return bytes.joinToString("") { String.format("%02x", it) }
    }

    fun validInstallId(id: String?): Boolean {
        // Accepts exactly the shape newInstallId produces; uppercase hex is rejected.
        if (id == null || id.length != 32) return false
        return id.all { it in '0'..'9' || it in 'a'..'f' }
    }
}
