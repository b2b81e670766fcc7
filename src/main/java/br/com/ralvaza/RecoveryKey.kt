/*
 * Makes the recovery key shown in the recovery kit: 120 random bits written as 24 characters of
 * Crockford base32 (no I, L, O or U), in groups of four joined by dashes, so it can be read aloud
 * and typed back.
 */
package br.com.ralvaza

import java.security.SecureRandom

/** A chave de recuperação nova de uma conta. */
object RecoveryKey {
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** 24 símbolos de 5 bits, em 6 grupos: `ABCD-EFGH-…`. */
    fun generate(random: SecureRandom): String {
        val bytes = ByteArray(15).also { random.nextBytes(it) }
        val sb = StringBuilder(29)
        var acc = 0
        var bits = 0
        var count = 0
        for (b in bytes) {
            acc = acc shl 8 or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                if (count > 0 && count % 4 == 0) sb.append('-')
                sb.append(ALPHABET[acc ushr bits and 0x1F])
                count++
            }
        }
        return sb.toString()
    }
}
