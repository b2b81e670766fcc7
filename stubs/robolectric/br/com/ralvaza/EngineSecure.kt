// Stand-in for the app's native engine library (ralvaza_mobile), which isn't part of this source:
// secure notes (.lne), sealed table cells and clone-link QR codes, encrypted with javax.crypto
// (AES-256-GCM under a PBKDF2-SHA256 key from the passphrase).
package br.com.ralvaza

import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

internal object EngineSecure {
    private const val ITERATIONS = 120_000
    private val random = SecureRandom()

    private fun key(pass: ByteArray, salt: ByteArray, iterations: Int): SecretKeySpec {
        val chars = String(pass, Charsets.UTF_8).toCharArray()
        val spec = PBEKeySpec(chars, salt, iterations, 256)
        try {
            return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        } finally {
            spec.clearPassword()
            chars.fill('\u0000')
        }
    }

    /** [plain] sealed under [pass], as a JSON envelope; [aad] binds it to a context. */
    fun seal(plain: ByteArray, pass: ByteArray, aad: String = ""): String {
        val salt = ByteArray(16).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(pass, salt, ITERATIONS), GCMParameterSpec(128, iv))
        if (aad.isNotEmpty()) c.updateAAD(aad.toByteArray())
        val b64 = Base64.getEncoder()
        return JSONObject().put("v", 1).put("kdf", "pbkdf2-sha256").put("iter", ITERATIONS)
            .put("salt", b64.encodeToString(salt)).put("iv", b64.encodeToString(iv))
            .put("data", b64.encodeToString(c.doFinal(plain))).toString()
    }

    /** Opens an envelope from [seal]; a wrong passphrase throws `wrong-passphrase`. */
    fun openBytes(sealed: String, pass: ByteArray, aad: String = ""): ByteArray {
        val o = runCatching { JSONObject(sealed.trim()) }.getOrElse { throw EngineError("corrupt") }
        if (o.optInt("v") > 1) throw EngineError("newer-format")
        if (o.optInt("v") != 1) throw EngineError("corrupt")
        val b64 = Base64.getDecoder()
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        try {
            c.init(Cipher.DECRYPT_MODE, key(pass, b64.decode(o.getString("salt")), o.optInt("iter", ITERATIONS)),
                GCMParameterSpec(128, b64.decode(o.getString("iv"))))
            if (aad.isNotEmpty()) c.updateAAD(aad.toByteArray())
            return c.doFinal(b64.decode(o.getString("data")))
        } catch (e: AEADBadTagException) {
            throw EngineError("wrong-passphrase")
        } catch (e: IllegalArgumentException) {
            throw EngineError("corrupt")
        }
    }

    fun open(sealed: String, pass: ByteArray): String = String(openBytes(sealed, pass), Charsets.UTF_8)

    private fun digest(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    fun read(v: EngineVault, rel: String, pass: ByteArray): String {
        val f = v.existing(rel)
        val sealed = f.readText()
        val plain = open(sealed, pass)
        v.secureSeen[rel] = digest(sealed)
        return plain
    }

    /** Re-seals the note; when the file changed on disk since it was read, that version is kept as a conflict copy. */
    fun write(v: EngineVault, rel: String, text: ByteArray, pass: ByteArray): String = synchronized(v) {
        val f = v.file(rel)
        var copy = ""
        if (f.isFile) {
            val now = f.readText()
            val seen = v.secureSeen[rel]
            if (seen != null && seen != digest(now)) copy = v.conflictCopy(f, now.toByteArray())
        }
        val sealed = seal(text, pass)
        v.write(rel, sealed)
        v.secureSeen[rel] = digest(sealed)
        copy
    }

    /**
     * A clone link's access blob: base64url of a [seal] envelope bound to the git host, holding
     * `{"provider","token","user"}`.
     */
    fun qrUnseal(blob: String, host: String, password: ByteArray): String {
        val out = JSONObject()
        try {
            val env = String(Base64.getUrlDecoder().decode(blob.trim().trimEnd('=')), Charsets.UTF_8)
            val o = JSONObject(String(openBytes(env, password, host.lowercase()), Charsets.UTF_8))
            out.put("ok", true).put("provider", o.optString("provider")).put("token", o.optString("token"))
                .put("user", o.optString("user"))
        } catch (e: EngineError) {
            out.put("ok", false).put("errorCode", when (e.message) {
                "wrong-passphrase" -> "wrong-password"
                "newer-format" -> "newer-version"
                else -> "corrupt"
            })
        } catch (e: Exception) {
            out.put("ok", false).put("errorCode", "corrupt")
        }
        return out.toString()
    }
}
